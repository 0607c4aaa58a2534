/*
 * Covers Radio63382 with an AsyncTask executor installed in the @Before method that runs each
 * lookup at once unless holding is true, in which case it queues the lookup in held. The tests
 * check the five-row first load and live stream, the tap/pause/play/stop controls and the paused
 * blink, and the options and context menus. They also cover stream and file track info, cancelling
 * a held lookup, rotation with the info dialog open, and the return from the background. The
 * receiver test sends state and status names the screen does not handle. rows() reads the adapter,
 * while the host's helpers act on visible children.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.contextMenu;
import static com.galvobex.mderadio.StationHost.optionsMenu;
import static com.galvobex.mderadio.StationHost.sharedText;
import static com.galvobex.mderadio.StationHost.shownText;
import static com.galvobex.mderadio.StationHost.shows;
import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import station.StationServer;

/**
 * Radio63382 as the launcher opens it, with its own helpers: AudioServiceConnection,
 * ProgressUpdateRunnable, BlinkVisibilityRunnable and the Radio63382 info callbacks and dialog
 * listeners. Track-info lookups run as soon as they start (the host's worker thread) unless a
 * test holds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Radio63382Test {
	static final String STATION = "radio63382";
	static final String INTERVIEW = StationServer.BASE + STATION + "/interview.mp3";

	/**
	 * Lookups queued while holding is true. Only cancellingTheLoadingDialogDropsTheLookup sets
	 * holding, then runs these by hand after clearing it.
	 */
	private final List<Runnable> held = new ArrayList<Runnable>();
	private boolean holding;
	private StationHost host;
	private ActivityController<Radio63382> controller;
	private Radio63382 screen;

	/**
	 * The executor is installed before the screen launches so every lookup the screen starts goes
	 * through it.
	 */
	@Before
	public void open() throws Exception {
		host = new StationHost();
		// lookups run at once unless a test holds them back
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				// holding is read on each execute call, so a test switches it before it triggers a
				// lookup and the choice applies from then on.
				if (holding) {
					held.add(task);
				} else {
					task.run();
				}
			}
		});
		controller = host.launch(Radio63382.class);
		screen = controller.get();
	}

	@Test
	public void opensWithTheExpandedStationAndPlaysItsLiveStream() {
		assertEquals("Radio 63382", screen.getSupportActionBar().getTitle());
		assertEquals("[Radio63382 live, Radio63382 jingle, Radio63382 interview, "
				+ StationServer.episodeTitle(STATION, 1) + ", " + StationServer.episodeTitle(STATION, 2) + "]",
				rows().toString());
		// the first load starts track 0
		host.play(Duration.ofSeconds(1));
		// By one second in, the first load has put the service in Playing with track 0.
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals("Radio63382 live", text(screen, R.id.track_title));
		assertTrue(shows(screen, R.id.pause));
		assertFalse(shows(screen, R.id.play));
		// Shared with the tap and return tests to show the time keeps counting, not only that the
		// state reads Playing.
		assertCounts();
	}

	@Test
	public void aTappedRowPlaysAndPausePlayStopDriveIt() {
		// Starts the interview and leaves one second of play, so pause below has a time to hold.
		tap(2);
		assertEquals("Radio63382 interview", text(screen, R.id.track_title));
		assertEquals(INTERVIEW, host.audioService.getCurrentItem().getUri());
		assertTrue(shows(screen, R.id.pause));
		assertCounts();

		screen.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(PlaybackState.Paused, host.audioService.getPlaybackState());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		String pausedAt = text(screen, R.id.time_current);
		// the time blinks while paused
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<Integer>();
		// Four half-second samples over two seconds must include both INVISIBLE and VISIBLE, while
		// the text stays at the paused time.
		for (int i = 0; i < 4; i++) {
			host.play(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.toString(), seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
		assertEquals(pausedAt, text(screen, R.id.time_current));

		screen.findViewById(R.id.play).performClick();
		host.settle();
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(INTERVIEW, host.audioService.getCurrentItem().getUri());
		// Play makes the time visible straight away, whichever phase the blink was in.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertTrue(shows(screen, R.id.pause));
		host.play(Duration.ofSeconds(2));
		assertNotEquals(pausedAt, text(screen, R.id.time_current));

		screen.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		// Stop clears the title to an empty string and resets the time to 0:00.
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertTrue(shows(screen, R.id.play));
	}

	@Test
	public void optionsMenuOffersRefreshButNoShareAndActsOnPlaylistAndService() {
		Menu menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.refresh) != null);
		assertNull(menu.findItem(R.id.share));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Shuffle is read from the service's playlist and repeat from the screen's, and the
		// playlist mode is stored under PLAYLIST_MODE by enum name.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylist().getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());

		// Refresh replaces screen.playlist with a new object that has the same five rows.
		Playlist before = screen.playlist;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		assertNotSame(before, screen.playlist);
		assertEquals(5, rows().size());
	}

	@Test
	public void longPressOffersTrackInfoAndShare() {
		AlertDialog menu = contextMenu(screen.getListView(), 2);
		// The context menu is titled with the row's track title and offers Track info, then Share.
		assertEquals("Radio63382 interview", shadowOf(menu).getTitle());
		assertEquals("[Track info, Share]", entries(menu).toString());

		host.choose(menu, "Share");
		// The share text is "Listening to", the title, then the URI, with no artist or album part
		// here.
		assertEquals("Listening to Radio63382 interview " + INTERVIEW, sharedText(screen));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsWhatTheStationReports() {
		host.choose(contextMenu(screen.getListView(), 0), "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		String line = System.getProperty("line.separator");
		assertEquals("Radio63382 live" + line + line + StationServer.streamTitle(STATION), shownText(info, R.id.title_text));
		// Each status line is separated by the system line separator, and the bitrate line ends
		// the block.
		assertEquals("Station online" + line + "Listeners: 12 (9 unique)" + line + "Peak listeners: 40" + line
				+ "Maximum listeners: 100" + line + "Bitrate: " + StationServer.bitrate(STATION) + " kbit/s",
				shownText(info, R.id.shoutcast_text));
		assertNull(shownText(info, R.id.artist_text));
		assertEquals("The station's live stream", shownText(info, R.id.description_text));

		// Cancelling the dialog, not only pressing OK, clears showingTrackInfo.
		info.cancel();
		host.settle();
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		tagFile(INTERVIEW, "Host " + STATION, StationServer.name(STATION), "2013");
		host.choose(contextMenu(screen.getListView(), 2), "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio63382 interview", shownText(info, R.id.title_text));
		assertEquals("Host " + STATION, shownText(info, R.id.artist_text));
		assertEquals(StationServer.name(STATION), shownText(info, R.id.album_text));
		assertEquals("2013", shownText(info, R.id.year_text));
		assertNull(shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheLoadingDialogDropsTheLookup() {
		// The lookup queues instead of running, so the loading dialog stays up to be cancelled.
		holding = true;
		host.choose(contextMenu(screen.getListView(), 2), "Track info");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		loading.cancel();
		host.settle();
		// Cancelling drops both the running task and the item it was for.
		assertNull(screen.currentTask);
		assertNull(screen.pendingTrackItem);

		holding = false;
		// Exactly one lookup was queued. Running it after the cancel opens no dialog, so the
		// loading dialog stays the latest and showingTrackInfo stays false.
		assertEquals(1, held.size());
		for (Runnable task : held) {
			task.run();
		}
		host.settle();
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp-mdpi")
	public void rotationKeepsPlaybackListPositionAndTheOpenInfoDialog() {
		tap(2);
		// Tagged after the tap but before Track info, because the lookup reads the tags when it
		// runs.
		tagFile(INTERVIEW, "Host " + STATION, StationServer.name(STATION), "2013");
		ListView list = screen.getListView();
		// The 320 dp height leaves room for few rows, so first visible position 2 is a real scroll
		// that rotation must keep.
		list.setSelection(2);
		host.play(Duration.ofMillis(100));
		host.choose(contextMenu(screen.getListView(), 2), "Track info");

		controller.recreate();
		host.settle();
		Radio63382 rotated = controller.get();
		// A new activity. The checks after it show that playback stayed on the interview and the
		// list, scroll position and info flag carried over.
		assertNotSame(screen, rotated);
		// not started again from track 0
		assertEquals(INTERVIEW, host.audioService.getCurrentItem().getUri());
		assertEquals(5, rotated.getListView().getCount());
		assertEquals(2, rotated.getListView().getFirstVisiblePosition());
		assertTrue(rotated.showingTrackInfo);
		// Android re-creates a managed dialog itself; Robolectric's showDialog does that step here.
		rotated.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio63382 interview", shownText(info, R.id.title_text));
		assertEquals("Host " + STATION, shownText(info, R.id.artist_text));
		assertEquals("2013", shownText(info, R.id.year_text));
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		host.cycleModes(screen);
	}

	@Test
	public void turningWhileTheJingleInfoLoadsShowsItOnceTheListIsBack() {
		host.turnWhileJingleInfoLoads(controller);
	}

	@Test
	public void comingBackReloadsTheSavedPlaylistAndFollowsTheService() {
		tap(2);
		controller.pause().stop();
		host.settle();
		controller.restart().start().resume();
		host.settle();
		host.play(Duration.ofSeconds(1));

		assertEquals(5, rows().size());
		// After the restart the screen holds the service's playlist object, whose current index is
		// still the tapped row 2.
		assertSame(host.audioService.getPlaylist(), screen.playlist);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals("Radio63382 interview", text(screen, R.id.track_title));
		assertTrue(shows(screen, R.id.pause));
		assertCounts();
	}

	/** This screen's receivers drop a state or status name they don't know. */
	@Test
	public void unknownStateAndStatusNamesAreIgnored() {
		// One broadcast names a state the receiver does not handle and one carries no state at
		// all; the error broadcast names an unknown status. None of them may change the pause
		// control or the title.
		Intent state = new Intent("com.galvobex.mderadio.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		screen.sendBroadcast(new Intent(state).putExtra("com.galvobex.mderadio.extra.STATE", "Buffering"));
		screen.sendBroadcast(state);
		screen.sendBroadcast(new Intent("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", "LOST"));
		host.settle();
		assertTrue(shows(screen, R.id.pause));
		assertEquals("Radio63382 live", text(screen, R.id.track_title));
	}

	/**
	 * Passes the child view with the row as both position and id, then settles and plays one
	 * second so the tapped item is under way.
	 */
	private void tap(int row) {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.settle();
		host.play(Duration.ofSeconds(1));
	}

	/** Two readings of the time, two seconds apart, while playing: it moves on. */
	private void assertCounts() {
		host.play(Duration.ofSeconds(1));
		String before = text(screen, R.id.time_current);
		host.play(Duration.ofSeconds(2));
		assertNotEquals(before, text(screen, R.id.time_current));
	}

	/**
	 * Reads the dialog's items through its list adapter, e.g. "[Track info, Share]".
	 */
	private static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			entries.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return entries;
	}

	/**
	 * Goes through the adapter up to getCount, so rows scrolled off screen are included, unlike
	 * readers built on child views.
	 */
	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((AudioItem) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}
}
