/*
 * Runs the Radio68227 screen under Robolectric through StationHost, covering its expanded
 * playlist, transport buttons, options menu, track-info lookups and dialogs, rotation, and the
 * save and load of its playlist. @Before replaces the AsyncTask executor with one that only queues
 * tasks in lookups, so a track-info lookup stays pending until a test calls finishLookups, which
 * runs the queue and then settles the host. Because of this, a test can act while a lookup is
 * open, for example by cancelling its progress dialog before any result arrives. Setup also plays
 * two seconds, so every test begins with the live stream already playing.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.clickEntry;
import static com.galvobex.mderadio.StationHost.optionsMenu;
import static com.galvobex.mderadio.StationHost.sharedText;
import static com.galvobex.mderadio.StationHost.shownText;
import static com.galvobex.mderadio.StationHost.shows;
import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import station.StationServer;

/**
 * Radio68227's jobs as a user runs them. The screen reaches the shared service, manager and
 * adapter through classes of its own: Radio68227ServiceConnection, its receivers, the progress
 * and blink runnables, the track-info callbacks, the dialog listeners and Radio68227ScrollRunnable.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio68227Test {
	/**
	 * The station key from which the server paths, names, stream titles and bitrate are built.
	 */
	static final String STATION = "radio68227";

	StationHost host;
	ActivityController<Radio68227> controller;
	Radio68227 radio;
	/**
	 * Tasks that the replacement executor has received but not yet run; nothing drains it except
	 * finishLookups.
	 */
	final List<Runnable> lookups = new ArrayList<Runnable>();

	@Before
	public void open() throws Exception {
		host = new StationHost();
		// Track-info lookups wait until the test lets them run, as a slow network would.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				lookups.add(task);
			}
		});
		controller = host.launch(Radio68227.class);
		radio = controller.get();
		// These two seconds let the live stream start, which the first test reads as 0:01.
		host.play(Duration.ofSeconds(2));
	}

	/** Lets the started lookups finish and report. */
	private void finishLookups() {
		// isEmpty is checked again on every pass and the oldest task is taken first, so tasks
		// queued by a running task also run, in order.
		while (!lookups.isEmpty()) {
			lookups.remove(0).run();
		}
		host.settle();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void longPress(int row, String entry) {
		// getChildAt counts from the first visible row, so row equals the list position only while
		// the list is scrolled to the top.
		radio.getListView().getChildAt(row).performLongClick();
		// The context menu shows as an AlertDialog, and its entry is picked by title.
		clickEntry(ShadowAlertDialog.getLatestAlertDialog(), entry);
		finishLookups();
	}

	/**
	 * Gives the same separator as System.lineSeparator, which the info title uses twice between
	 * its parts.
	 */
	private static String sep() {
		return System.getProperty("line.separator");
	}

	@Test
	public void opensTheExpandedPlaylistAndPlaysTheLiveStream() {
		assertEquals("Radio 68227", radio.getSupportActionBar().getTitle());
		ListAdapter rows = radio.getListAdapter();
		// The three fixed tracks are followed by the feed's EPISODES episodes, so row 3 is episode
		// 1.
		assertEquals(3 + StationServer.EPISODES, rows.getCount());
		assertEquals("Radio68227 interview", ((AudioItem) rows.getItem(2)).getTitle());
		assertEquals(StationServer.episodeTitle(STATION, 1), ((AudioItem) rows.getItem(3)).getTitle());

		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals("Radio68227 live", text(radio, R.id.track_title));
		// After the two setup seconds the time reads 0:01, and one more second moves it to 0:02.
		assertEquals("0:01", text(radio, R.id.time_current));
		host.play(Duration.ofSeconds(1));
		assertEquals("0:02", text(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.pause));
		assertFalse(shows(radio, R.id.play));
	}

	@Test
	public void tappedRowPlaysAndTheTransportButtonsDriveIt() {
		ListView list = radio.getListView();
		// The click goes through the ListView itself with the row's view, position 1 and id 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		// After 1.5 s of play the jingle shows 0:01.
		host.play(Duration.ofMillis(1500));
		assertEquals("Radio68227 jingle", host.audioService.getCurrentItem().getTitle());
		assertEquals("Radio68227 jingle", text(radio, R.id.track_title));
		assertEquals("0:01", text(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.pause));

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(PlaybackState.Paused, host.audioService.getPlaybackState());
		assertTrue(shows(radio, R.id.play));
		// While paused the time blinks.
		host.play(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());

		radio.findViewById(R.id.play).performClick();
		host.settle();
		// At 300 ms after resuming the time is visible again.
		host.play(Duration.ofMillis(300));
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertTrue(shows(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.pause));

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals("", text(radio, R.id.track_title));
		assertEquals("0:00", text(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.play));
	}

	@Test
	public void optionsMenuSetsModesStopsAndRefreshes() {
		// The menu Android hands the screen for its action bar.
		Menu menu = optionsMenu(radio);
		assertNull("no Share action on this screen", menu.findItem(R.id.share));

		// Each mode item is checked against the service, because the service holds the playlist
		// mode and the repeat mode.
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().getRepeatMode());
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadowOf(radio).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());

		// Refresh puts a progress action view on the item until the reload finishes, and the
		// reload gives the same row count.
		shadowOf(radio).clickMenuItem(R.id.refresh);
		assertNotNull("refreshing", menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(3 + StationServer.EPISODES, radio.getListAdapter().getCount());
	}

	@Test
	public void longPressShowsAFilesTrackInfoAndSharesTheTrack() {
		// The interview file gets an artist, album and year before its info is asked for, so every
		// tag row of the dialog has a value to show.
		tagFile(StationServer.BASE + STATION + "/interview.mp3", "Host " + STATION, StationServer.name(STATION), "2013");

		longPress(2, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Radio68227 interview", shownText(info, R.id.title_text));
		assertEquals("Host " + STATION, shownText(info, R.id.artist_text));
		assertEquals(StationServer.name(STATION), shownText(info, R.id.album_text));
		assertEquals("2013", shownText(info, R.id.year_text));
		// A file has no stream data, so the shoutcast text is not shown.
		assertNull(shownText(info, R.id.shoutcast_text));
		assertEquals("An interview from the archive", shownText(info, R.id.description_text));

		longPress(1, "Share");
		assertEquals("Listening to Radio68227 jingle", sharedText(radio));
	}

	@Test
	public void rotatingKeepsTheListPositionAndTheOpenInfoDialog() {
		longPress(0, "Track info");
		((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 40);
		radio.getListView().setSelection(2);
		host.settle();

		// Adding the land qualifier and applying a configuration change recreates the activity, so
		// radio is fetched again.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange().visible();
		radio = controller.get();
		// Android shows the dialogs it saved again; Robolectric leaves that to the test.
		radio.showDialog(2);
		host.play(Duration.ofMillis(100));

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio68227 live" + sep() + sep() + StationServer.streamTitle(STATION), shownText(info, R.id.title_text));
		assertTrue(shownText(info, R.id.shoutcast_text).endsWith("Bitrate: " + StationServer.bitrate(STATION) + " kbit/s"));
		assertNull(shownText(info, R.id.artist_text));
		// The 40 px scroll and the list's first row 2 both survive the turn.
		assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		assertEquals("Radio68227 live", text(radio, R.id.track_title));
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		host.cycleModes(radio);
	}

	@Test
	public void turningWhileTheJingleInfoLoadsShowsItOnceTheListIsBack() {
		host.turnWhileJingleInfoLoads(controller);
	}

	@Test
	public void leavingSavesThePlaylistAndComingBackReloadsIt() {
		ListView list = radio.getListView();
		list.performItemClick(list.getChildAt(2), 2, 2);
		host.settle();
		controller.pause().stop();
		// Stopping the screen starts the playlist manager's SAVE action, and the status it writes
		// is then read back.
		Intent save = shadowOf(host.app).peekNextStartedService();
		assertEquals("com.galvobex.mderadio.Radio68227.PlaylistManager.action.SAVE", save.getAction());
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Radio68227_PlaylistManager.readStatus(radio));

		controller.restart().start().resume();
		// Returning starts LOAD, and after it the list is full again while the interview is still
		// the current track.
		Intent load = shadowOf(host.app).peekNextStartedService();
		assertEquals("com.galvobex.mderadio.Radio68227.PlaylistManager.action.LOAD", load.getAction());
		host.settle();
		host.play(Duration.ofSeconds(1));
		assertEquals(3 + StationServer.EPISODES, radio.getListAdapter().getCount());
		// not started again from the first track
		assertEquals("Radio68227 interview", host.audioService.getCurrentItem().getTitle());
		assertEquals("Radio68227 interview", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause));
	}

	/** The lookup dialog's and the info dialog's buttons. */
	@Test
	public void cancellingTheLookupShowsNoInfoAndOkEndsTheInfoDialog() {
		// Item 0 of the context menu opens the lookup's progress dialog while the lookup task
		// waits in the queue.
		radio.getListView().getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Dialog lookup = ShadowDialog.getLatestDialog();
		assertNotNull(radio.currentLookupTask);
		// The dialog is cancelled before the lookup runs, and the queued task still runs
		// afterwards, yet it must leave no pending item and open no info.
		lookup.cancel();
		host.settle();
		finishLookups();
		assertNull(radio.currentLookupTask);
		assertNull(radio.pendingTrackInfoItem);
		assertFalse(radio.showingTrackInfo);
		assertFalse(lookup.isShowing());

		longPress(0, "Track info");
		assertTrue(radio.showingTrackInfo);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// Pressing OK on the info dialog clears showingTrackInfo, and that flag is what decides
		// whether the dialog is shown again.
		assertFalse(radio.showingTrackInfo);
	}
}
