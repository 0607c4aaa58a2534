/*
 * Runs the same EXPAND, SAVE, LOAD and CANCEL checks against seven station playlist managers, one
 * parameter row per station. Each manager class is found by name, and its static
 * setCurrentPlaylist and getCurrentPlaylist are reached by reflection, so no manager is named in
 * the code. Intents carry the station's own action prefix and the shared extra prefix. They go to
 * a Robolectric-built IntentService whose handleIntent does the work in the test's thread.
 * Outcomes are read from the broadcasts recorded on the application and from the manager's current
 * playlist, which setUp clears before every test.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import station.StationServer;

/** The jobs the seven other playlist managers share with Radio63378_PlaylistManager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extras share one prefix across every manager, while actions and broadcasts carry the station
	 * name in prefix.
	 */
	static final String EXTRA = "com.galvobex.mderadio.PlaylistManager.extra.";

	/**
	 * The name pattern puts the station in each run's name, so a failure points at the manager
	 * that broke.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row gives, in constructor order, the station, the station whose resource arrays
		// EXPAND receives, and the space-separated parts of the current playlist that EXPAND must
		// keep.
		return Arrays.asList(new Object[][] {
			// station, the station whose arrays EXPAND is given, what EXPAND keeps of the current playlist
			{ "Radio63379", "Radio63379", "created tracks properties" },	// as Radio63378
			{ "Radio63380", "Radio63380", "description properties" },
			{ "Radio63381", "Radio63381", "description properties" },
			{ "Radio63382", "Radio63382", "description created updated tracks" },
			{ "Radio68226", "Radio68226", "description created updated tracks" },
			{ "Radio68227", "Radio68227", "description created updated tracks" },
			// no screen and no arrays of its own: its caller names another station's
			{ "Radio68592", "Radio68227", "description created updated tracks" },
		});
	}

	private final String station;
	private final String arrays;
	/**
	 * Split on single spaces, so the words checked in expandKeepsWhatItsDialectCarriesOver must
	 * match these exactly.
	 */
	private final List<String> keeps;
	/**
	 * Actions and broadcasts are named prefix + "action." or "broadcast." + name, e.g.
	 * com.galvobex.mderadio.Radio63380.PlaylistManager.action.EXPAND.
	 */
	private final String prefix;
	/**
	 * Passed as FILENAME in every intent, so SAVE writes and LOAD reads the same file.
	 */
	private final String file;
	/**
	 * Set on the shell and expected back as PLAYLIST_ID in the expanded broadcast and as the id of
	 * a reloaded playlist.
	 */
	private final String id;
	private Application app;
	private Class<? extends IntentService> manager;

	public PlaylistManagersTest(String station, String arrays, String keeps) {
		this.station = station;
		this.arrays = arrays;
		this.keeps = Arrays.asList(keeps.split(" "));
		prefix = "com.galvobex.mderadio." + station + ".PlaylistManager.";
		file = station + "_playlist.json";
		id = station + "/radio_playlist_test";
	}

	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// For Radio63380 this loads com.galvobex.mderadio.Radio63380_PlaylistManager. A missing
		// class fails setUp with ClassNotFoundException, and a class that is not an IntentService
		// fails it with ClassCastException.
		manager = Class.forName("com.galvobex.mderadio." + station + "_PlaylistManager").asSubclass(IntentService.class);
		// The current playlist lives in static state on the manager class, so it is cleared before
		// each test.
		setCurrent(null);
	}

	/**
	 * Looks up a declared method with exactly these parameter types and invokes it with a null
	 * receiver, which only works for static methods; setAccessible lets it reach non-public ones.
	 */
	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = manager.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		call("setCurrentPlaylist", new Class<?>[] { Playlist.class }, playlist);
	}

	private Playlist current() throws Exception {
		return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
	}

	/**
	 * create only runs onCreate. The intent is handled later by handleIntent, which lets the
	 * cancel test slip another command in between.
	 */
	private <T extends IntentService> IntentServiceController<T> create(Class<T> cls, Intent intent) {
		return Robolectric.buildIntentService(cls, intent).create();
	}

	private void run(Intent intent) {
		create(manager, intent).handleIntent();
	}

	private Intent intent(String action) {
		// The explicit component sends the intent to this manager class whatever its action
		// string.
		Intent intent = new Intent(prefix + "action." + action, null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", file);
		return intent;
	}

	private int arrayId(String kind) {
		// getIdentifier returns 0 when no array has that name. For Radio68592 the names are built
		// from Radio68227, because arrays names the other station.
		return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
	}

	private Intent expand(boolean save) {
		Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
		// Decides whether a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	private Intent load(long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** The shell a screen hands the manager before EXPAND. */
	private Playlist shell() {
		return new PlaylistBuilder(app).setId(id).setActivityClassName(getClass().getName()).build();
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * Keeps overwriting found while walking every recorded broadcast, so it returns the latest
	 * with that action, or null if none was sent.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts()) {
			if ((prefix + "broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void expandGivesTheStationsTracksThenSaves() throws Exception {
		setCurrent(shell());
		run(expand(true));

		List<Intent> sent = broadcasts();
		// The order is checked: expanded first, saved second.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());

		// the arrays' tracks in order, a feed entry replaced by its episodes
		String[] files = app.getResources().getStringArray(arrayId("files"));
		String[] types = app.getResources().getStringArray(arrayId("types"));
		// Each feed row counts for StationServer.EPISODES tracks and every other row for one. For
		// example, three plain rows and one feed row give 3 + EPISODES.
		int tracks = 0;
		for (String type : types) {
			tracks += Source.valueOf(type).isFeed() ? StationServer.EPISODES : 1;
		}
		Playlist p = current();
		assertEquals(tracks, p.size());
		// Only the first three rows are compared by uri, so those indices hold only while no feed
		// row comes before them.
		for (int i = 0; i < 3; i++) {
			assertEquals(files[i], p.getItem(i).getUri());
		}
	}

	@Test
	public void saveIsReadBackByLoad() throws Exception {
		setCurrent(shell());
		run(expand(false));
		Playlist expanded = current();
		// The index is moved to 2 so that the reloaded playlist's current item can show the
		// position survived the file.
		expanded.setCurrentIndex(2);

		run(intent("SAVE"));
		assertEquals(file, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// With the playlist cleared first, the one checked after LOAD can only have come from the
		// file.
		setCurrent(null);
		// 86400000 ms is one day, far longer than the file just written has existed, so the age
		// check passes.
		run(load(86400000L));
		assertNotNull(last("PLAYLIST_LOADED"));
		Playlist loaded = current();
		assertEquals(id, loaded.getId());
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.getItem(2).getUri(), loaded.getCurrentItem().getUri());
	}

	@Test
	public void loadWithNoFileOrAStaleOneIsNotLoaded() throws Exception {
		run(load(86400000L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Writes a file directly, without the manager, so the next LOAD has one to find.
		new PlaylistFile(shell()).save(app, file);
		// The 20 ms sleep makes the file older than the 5 ms limit given below, so LOAD reports
		// STALE instead of loading it.
		Thread.sleep(20);
		// With the earlier NOT_FOUND broadcast dropped, the broadcast checked next can only come
		// from the second LOAD.
		shadowOf(app).clearBroadcastIntents();
		run(load(5));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(current());
	}

	@Test
	public void cancelBeforeExpandingReportsTheCancel() throws Exception {
		setCurrent(shell());
		// Built and created but not yet handled, so EXPAND is still pending when CANCEL arrives.
		IntentServiceController<? extends IntentService> controller = create(manager, expand(false));
		// CANCEL reaches onStartCommand on the main thread while EXPAND waits for the worker
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		// The worker handles EXPAND only after the cancel has arrived.
		controller.handleIntent();

		assertEquals("CANCELLED_EXPANDING", broadcasts().get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(prefix + "broadcast.ERROR", broadcasts().get(0).getAction());
		// the cancel is the only outcome reported
		assertEquals(1, broadcasts().size());
	}

	/** Each dialect seeds the builder with other parts of the current playlist. */
	@Test
	public void expandKeepsWhatItsDialectCarriesOver() throws Exception {
		// Every field of the current playlist gets a recognisable value, so each check below can
		// tell a kept value from a replaced one.
		AudioItem track = new AudioItem("http://localhost:8763/kept.mp3", "Kept", "", Source.REMOTE_FILE, "", "", "");
		setCurrent(new PlaylistBuilder(id, "Kept name").setDescription("Kept description")
				.setCreated("Kept created").setUpdated("Kept updated").setCategory("Kept category")
				.setLanguage("xx").setArtwork("kept.png").addTracks(Collections.singletonList(track)).build());
		run(expand(false));

		Playlist p = current();
		// The name is kept for every station, whatever the row lists.
		assertEquals("Kept name", p.getName());
		// Each check compares whether the part is listed in keeps with whether its value survived.
		// A part must therefore survive when listed and be replaced when not, and the message
		// names the part that disagrees.
		assertEquals("description", keeps.contains("description"), "Kept description".equals(p.getDescription()));
		assertEquals("created", keeps.contains("created"), "Kept created".equals(p.getCreated()));
		assertEquals("updated", keeps.contains("updated"), "Kept updated".equals(p.getUpdated()));
		// A kept track means the old track is still at index 0 after expansion.
		assertEquals("tracks", keeps.contains("tracks"), track.getUri().equals(p.getItem(0).getUri()));
		assertEquals("properties", keeps.contains("properties"), "Kept category".equals(p.getCategory())
				&& "xx".equals(p.getLanguage()) && "kept.png".equals(p.getArtwork()));
	}
}
