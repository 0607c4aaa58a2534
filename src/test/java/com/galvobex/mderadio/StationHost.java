/*
 * Screen tests drive the app through one StationHost. Its constructor installs process-wide
 * Robolectric hooks (media info, the AsyncTask executor, the AudioService binding), so it must be
 * built before any screen is launched. launch, choose, contextItem and play all end in settle.
 * settle idles the main looper, then hands each queued startService intent to deliver until none
 * is left. Starts aimed at AudioService reach the one instance built here and share the startId
 * counter with every other service start. The static helpers only read or click views and never
 * idle the looper; play is the one method that moves the clock.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import station.StationServer;

/**
 * Does Android's part for the screens under Robolectric: it starts the station stand-in, makes
 * Robolectric's MediaPlayer (the device's audio output) play any source, a live stream for an
 * hour and a file for a minute, connects binds to one AudioService, and carries out the
 * startService calls the app makes, as Android would. Background tasks run as soon as they are
 * started, and report on the main thread when it is next idled. It also holds what the screen
 * tests share: reading a screen's views, its menus and shares, and a file's tags.
 */
final class StationHost {
	/**
	 * Length in ms that every source outside the seven live paths reports to the player: 60000 is
	 * one minute, against 3600000, one hour, for a live path.
	 */
	static final int FILE_MILLIS = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once, with create only. Every bind to AudioService and every start aimed at it reach
	 * this instance, so screens and tests see the same playlist.
	 */
	final AudioService audioService;
	/**
	 * Counts starts across all services; because ++ comes before the call, the first delivered
	 * start gets 1.
	 */
	private int startId;

	StationHost() throws Exception {
		StationServer.start();
		// The set relies on DataSource equality, so a player source counts as live only when its
		// string matches one of these seven paths exactly.
		final Set<DataSource> live = new HashSet<DataSource>();
		for (String station : new String[] { "63378", "63379", "63380", "63381", "63382", "68226", "68227" }) {
			live.add(DataSource.toDataSource(StationServer.BASE + "radio" + station + "/live"));
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// MediaInfo takes the length and the preparation delay in ms, so 200 ms of
				// main-looper time pass before a prepareAsync reports prepared.
				return new ShadowMediaPlayer.MediaInfo(live.contains(source) ? 3600000 : FILE_MILLIS, 200);
			}
		});
		// Running the task inline means doInBackground runs on the thread that called execute,
		// normally the main thread, before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		});
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// onBind is called once, with no intent, and its binder is handed to every bind for this
		// component; later binds never reach the service itself.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Opens a screen as the launcher does and lets it settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup runs create, start, post-create and resume and makes the window visible; services
		// the screen starts during these stay queued until settle.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller;
	}

	/** Runs what is posted and every service the app started, until nothing is left. */
	void settle() {
		// Idling first runs what the screen posted, which may start services. Each step idles
		// again, so a service that starts another is also handled within this call.
		shadowOf(Looper.getMainLooper()).idle();
		while (step()) {
		}
	}

	/** Carries out the next service start the app made, if any, and runs what it posted. */
	boolean step() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return intent != null;
	}

	/** Lets the given time pass on the main thread's clock, settling the app on the way. */
	void play(Duration time) {
		settle();
		// idleFor runs timed tasks as they fall due, but any service start they make waits for the
		// settle that follows.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	/** A view's visibility at each of four half-second steps. */
	Set<Integer> visibilitiesOverTwoSeconds(View view) {
		Set<Integer> seen = new HashSet<Integer>();
		// Samples at 0.5, 1, 1.5 and 2 s. A view that changes within the two seconds yields more
		// than one value; a steady one yields exactly one.
		for (int i = 0; i < 4; i++) {
			play(Duration.ofMillis(500));
			seen.add(view.getVisibility());
		}
		return seen;
	}

	/** Long-presses the row at a list position; the context menu shows as a dialog. */
	static AlertDialog contextMenu(ListView list, int position) {
		// getChildAt counts only rows on screen, so the position is shifted by the first visible
		// one: position 7 with row 5 on top is child 2.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks the context-menu entry with that title. */
	static void clickEntry(AlertDialog menu, String title) {
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// The adapter's items are the menu's MenuItems. A title must match exactly, and only
			// the first match is clicked.
			if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Clicks the context-menu entry with that title and lets the app settle. */
	void choose(AlertDialog menu, String title) {
		clickEntry(menu, title);
		settle();
	}

	/** Long-presses a row, picks the context-menu entry with that title and lets the app settle. */
	void contextItem(ListView list, int position, String title) {
		choose(contextMenu(list, position), title);
	}

	/** The options menu as the action bar makes it. */
	static Menu optionsMenu(Activity screen) {
		// With the options feature, onCreatePanelMenu calls onCreateOptionsMenu but not
		// onPrepareOptionsMenu, so items keep the state they were created with.
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static String text(Activity screen, int id) {
		// A missing id makes findViewById return null, so this throws NullPointerException; a view
		// that is not a TextView gives ClassCastException.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A dialog field's text, or null when the dialog hides it. */
	static String shownText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// INVISIBLE and GONE both give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static boolean shows(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The text of the next share the screen started. */
	static String sharedText(Activity screen) {
		// getNextStartedActivity takes the intent off the queue, so each call reads the next
		// share; when none was started it returns null and this line throws.
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The device's decoder finds these tags in the file; a null tag is left out. */
	static void tagFile(String uri, String artist, String album, String year) {
		// The tags are keyed by the DataSource built from this string, so only a retriever given
		// the same URI string finds them.
		DataSource source = DataSource.toDataSource(uri);
		if (artist != null) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		}
		if (album != null) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		}
		if (year != null) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		}
	}

	/**
	 * Taps the shuffle box twice and the repeat box three times: each tap moves on from the mode
	 * the playing list has.
	 */
	void cycleModes(Activity screen) {
		// The list is read once, before the taps, so every assert checks that same Playlist. After
		// the five taps it is left SEQUENTIAL with repeat OFF.
		Playlist playing = audioService.getPlaylist();
		for (PlaylistMode mode : new PlaylistMode[] { PlaylistMode.SHUFFLE, PlaylistMode.SEQUENTIAL }) {
			screen.findViewById(R.id.indicator_shuffle_box).performClick();
			assertEquals(mode, playing.getPlaylistMode());
		}
		for (RepeatMode mode : new RepeatMode[] { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF }) {
			screen.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(mode, playing.getRepeatMode());
		}
	}

	/**
	 * Asks for the info of the bundled jingle (row 1) and turns the screen while its lookup runs:
	 * Android reopens the loading dialog before the station's list is loaded again. Once the screen
	 * has settled, the jingle's info shows over the station's five rows.
	 */
	<T extends ListActivity> void turnWhileJingleInfoLoads(ActivityController<T> controller) {
		// From here on, every task handed to AsyncTask's executor is dropped without running, and
		// the override stays in force after this method returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
			}
		});
		contextItem(controller.get().getListView(), 1, "Track info");
		// recreate builds a new screen instance, so controller.get() now names the turned screen,
		// not the one whose menu was used.
		controller.recreate();
		controller.get().showDialog(3);
		settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(controller.get().getClass().getSimpleName() + " jingle", text(info, R.id.title_text));
		assertEquals(5, controller.get().getListView().getCount());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		// AudioService starts go to the shared instance, so playback state carries over from one
		// start to the next.
		if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, ++startId);
			return;
		}
		try {
			Class service = Class.forName(name);
			// An IntentService start runs onHandleIntent inline. Any other service is built fresh
			// for each start, gets create and one onStartCommand, and is never destroyed, so
			// nothing it holds lasts to the next start.
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service, intent).create().handleIntent();
			} else {
				Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
