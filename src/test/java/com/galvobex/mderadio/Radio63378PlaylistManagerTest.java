/*
 * Tests Radio63378_PlaylistManager directly through its static current playlist and status and its
 * EXPAND, SAVE, LOAD and CANCEL intents. Intents carry the station's action prefix and go to a
 * Robolectric IntentService whose handleIntent does the work in the test's thread. Results are
 * read from the application's recorded broadcasts, the current playlist and getStatus.
 * StationServer is started once for the class so EXPAND can fetch the feed; one test stops and
 * restarts it to force a failure, and setUp clears the current playlist so no test inherits
 * another's.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio63378PlaylistManagerTest {
	static final String PREFIX = "com.galvobex.mderadio.Radio63378.PlaylistManager.";
	/**
	 * Extras use one prefix with no station name in it, unlike actions and broadcasts.
	 */
	static final String EXTRA = "com.galvobex.mderadio.PlaylistManager.extra.";

	private Application app;

	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Radio63378_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Android's part: a service instance is created and its worker handles the intent. */
	private void run(Intent intent) {
		Robolectric.buildIntentService(Radio63378_PlaylistManager.class, intent).create().handleIntent();
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Radio63378_PlaylistManager.class);
	}

	/**
	 * Gives EXPAND the station's four resource arrays and the file to save to when
	 * SAVE_AFTER_EXPANDING is true.
	 */
	private Intent expand(boolean save) {
		Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio63378_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio63378_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio63378_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio63378_track_types);
		intent.putExtra(EXTRA + "FILENAME", "Radio63378_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	private Intent load(long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", "Radio63378_playlist.json");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** The shell a screen hands the manager before EXPAND. */
	private static Playlist shell() {
		// Only the id and the three modes are set; the shell has no tracks until EXPAND fills
		// them.
		return new PlaylistBuilder(RuntimeEnvironment.getApplication())
				.setId("Radio63378/radio_playlist_357615_10265_63378")
				.setExpansionMode(ExpansionMode.AUTOMATIC)
				.setPlaylistMode(PlaylistMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(Radio63378PlaylistManagerTest.class.getName())
				.build();
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * Returns the earliest broadcast with that action, or null, whereas last returns the latest.
	 */
	private Intent first(String broadcast) {
		for (Intent intent : broadcasts()) {
			if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts()) {
			if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private void clearBroadcasts() {
		shadowOf(app).clearBroadcastIntents();
	}

	@Test
	public void expandFetchesTheFeedAndSavesWhenAsked() {
		Radio63378_PlaylistManager.setCurrentPlaylist(shell());
		run(expand(true));

		List<Intent> sent = broadcasts();
		// The order is checked: expanded first, then saved.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("Radio63378/radio_playlist_357615_10265_63378", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());

		Playlist p = Radio63378_PlaylistManager.getCurrentPlaylist();
		// live, asset and remote file from the arrays, then the feed's two episodes in its place
		assertEquals(5, p.size());
		// Index 2 is the remote file. The feed row is replaced by episodes 1 and 2 at indices 3
		// and 4.
		assertTrue(p.getItem(0).getTrackType().isLiveStream());
		assertTrue(p.getItem(1).isAsset());
		assertEquals(StationServer.episodeUri("radio63378", 1), p.getItem(3).getUri());
		assertEquals(StationServer.episodeTitle("radio63378", 2), p.getItem(4).getTitle());
		// The folder matches the part of the id before the slash.
		assertEquals("Radio63378", p.getFolder());
		assertEquals(PlaylistStatus.SAVED, Radio63378_PlaylistManager.getStatus(app));
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() {
		Radio63378_PlaylistManager.setCurrentPlaylist(shell());
		run(expand(false));
		Playlist expanded = Radio63378_PlaylistManager.getCurrentPlaylist();
		// Index 3 is the first episode, so a reloaded current index of 3 shows the position was
		// saved.
		expanded.setCurrentIndex(3);

		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", "Radio63378_playlist.json");
		run(save);
		assertEquals("Radio63378_playlist.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		Radio63378_PlaylistManager.setCurrentPlaylist(null);
		run(load(86400000L));
		assertEquals("Radio63378_playlist.json", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = Radio63378_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.getId(), loaded.getId());
		assertEquals(expanded.size(), loaded.size());
		assertEquals(3, loaded.getCurrentIndex());
		// Episode data such as the artist survives the round trip through the file.
		assertEquals(expanded.getItem(4).getArtist(), loaded.getItem(4).getArtist());
		assertEquals("en", loaded.getLanguage());
		// After LOAD the status is FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Radio63378_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadWithNoFileOrAStaleOneIsNotLoaded() throws Exception {
		run(load(86400000L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Radio63378_PlaylistManager.getCurrentPlaylist());

		// Writes a file without the manager; after the 20 ms sleep it is older than the 5 ms
		// limit, so LOAD reports STALE.
		new PlaylistFile(shell()).save(app, "Radio63378_playlist.json");
		Thread.sleep(20);
		// With earlier broadcasts dropped, the one checked next comes from the new LOAD only.
		clearBroadcasts();
		run(load(5));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Radio63378_PlaylistManager.getCurrentPlaylist());

		// a limit of 0 turns the age check off
		clearBroadcasts();
		run(load(0));
		assertTrue(last("PLAYLIST_LOADED") != null);
	}

	@Test
	public void cancelBeforeExpandingReportsTheCancel() {
		Radio63378_PlaylistManager.setCurrentPlaylist(shell());
		IntentServiceController<Radio63378_PlaylistManager> controller =
				Robolectric.buildIntentService(Radio63378_PlaylistManager.class, expand(false)).create();
		// CANCEL reaches onStartCommand on the main thread while EXPAND waits for the worker
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		controller.handleIntent();

		// The one broadcast is an ERROR with status CANCELLED_EXPANDING; there is no expanded or
		// saved broadcast.
		assertEquals("CANCELLED_EXPANDING", first("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(1, broadcasts().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio63378_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandWithoutPlaylistOrFeedIsAnError() {
		// setUp left no current playlist, so EXPAND has nothing to expand and reports
		// ERROR_EXPANDING.
		run(expand(false));
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

		clearBroadcasts();
		Radio63378_PlaylistManager.setCurrentPlaylist(shell());
		// With the server down, the feed cannot be fetched.
		StationServer.stop();
		try {
			run(expand(true));
		} finally {
			// Restarted in finally so that a failing run still leaves the server up for later
			// tests; a failed restart is rethrown as an AssertionError.
			try {
				StationServer.start();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// A failed expansion is never saved, even with SAVE_AFTER_EXPANDING true.
		assertNull(last("PLAYLIST_SAVED"));
	}
}
