/*
 * Drives the Radio68226 screen under Robolectric through a StationHost that launches it and moves
 * playback time on, checking its list, options menu, transport buttons, track-info dialog and what
 * it keeps after leaving and after rotating. Each test starts from the fresh screen that the
 * @Before method launches, and every step that changes state is followed by host.play or
 * host.settle before any view is read. The private helpers chain together: trackInfo calls
 * longPress, waits on the screen's trackInfoTask and then reads the latest dialog, while
 * assertShown requires that play and pause are never visible together.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.clickEntry;
import static com.galvobex.mderadio.StationHost.contextMenu;
import static com.galvobex.mderadio.StationHost.optionsMenu;
import static com.galvobex.mderadio.StationHost.sharedText;
import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import station.StationServer;

/**
 * Radio68226 where it takes another path than Radio63378: its station has no feed, so its list is
 * built from its arrays, with no playlist manager and no Refresh; on its return and after a
 * rotation it takes the service's copy of its list on binding; its own helpers fill the info
 * dialog and blink the paused time.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio68226Test {
	/**
	 * Both fields are rebuilt before every test, so no test sees another's screen or service.
	 */
	private StationHost host;
	private ActivityController<Radio68226> controller;

	@Before
	public void open() throws Exception {
		host = new StationHost();
		controller = host.launch(Radio68226.class);
	}

	@Test
	public void opensWithTheTracksOfItsArraysAndOffersNoRefresh() {
		Radio68226 screen = controller.get();
		assertEquals("Radio 68226", screen.getSupportActionBar().getTitle());
		// Three rows come from the station's own arrays, and row 2 is the interview.
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Radio68226 interview", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		// a fresh screen starts its station on the first bind
		assertEquals(StationServer.BASE + "radio68226/live", host.audioService.getCurrentItem().getUri());

		// Only the options that apply without a feed remain: Refresh and Share are absent, while
		// the mode items still exist.
		Menu menu = optionsMenu(screen);
		assertNull(menu.findItem(R.id.refresh));
		assertNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.shuffle_mode_on));
	}

	@Test
	public void aTappedRowPlaysAndThePausedTimeBlinks() {
		Radio68226 screen = controller.get();
		// The shadow's item click plays row 0, which is the live stream.
		shadowOf(screen.getListView()).performItemClick(0);
		host.play(Duration.ofSeconds(3));
		assertEquals("Radio68226 live", text(screen, R.id.track_title));
		assertShown(screen, R.id.pause);
		// The time is sampled after 3 s of play and again after 2 s more, so any difference proves
		// the progress updates keep running.
		String time = text(screen, R.id.time_current);
		host.play(Duration.ofSeconds(2));
		assertNotEquals(time, text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		host.settle();
		assertShown(screen, R.id.play);
		View timeView = screen.findViewById(R.id.time_current);
		// Two visibility samples 500 ms apart must differ, so the paused time has to toggle within
		// that span.
		host.play(Duration.ofMillis(500));
		int blink = timeView.getVisibility();
		host.play(Duration.ofMillis(500));
		assertNotEquals(blink, timeView.getVisibility());

		screen.findViewById(R.id.play).performClick();
		host.play(Duration.ofSeconds(1));
		assertShown(screen, R.id.pause);
		// Resuming must leave the time visible, so the blink cannot stop while hidden.
		assertEquals(View.VISIBLE, timeView.getVisibility());

		screen.findViewById(R.id.stop).performClick();
		host.settle();
		assertShown(screen, R.id.play);
		// Stopping resets the time to 0:00 and clears the title, not just the buttons.
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void longPressShowsAStreamsTrackInfoAndSharesATrack() throws Exception {
		Radio68226 screen = controller.get();
		Dialog info = trackInfo(screen, 0);
		// Two line separators divide the stream's name from its current stream title.
		String gap = System.lineSeparator() + System.lineSeparator();
		assertEquals("Radio68226 live" + gap + StationServer.streamTitle("radio68226"), text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Station online"));
		// A live stream has no artist, so its row is hidden with GONE rather than left empty.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("The station's live stream", text(info, R.id.description_text));

		longPress(screen, 1, "Share");
		assertEquals("Listening to Radio68226 jingle", sharedText(screen));
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		host.cycleModes(controller.get());
	}

	/**
	 * The short 320dp screen height makes the three rows overflow the list, so scrolling to row 2
	 * moves the first visible row.
	 */
	@Test
	@Config(qualifiers = "w360dp-h320dp-mdpi")
	public void comingBackAndRotatingKeepThePlayingListItsPositionAndTheOpenInfo() throws Exception {
		Radio68226 screen = controller.get();
		shadowOf(screen.getListView()).performItemClick(2);
		host.play(Duration.ofSeconds(2));
		screen.getListView().setSelection(2);
		host.settle();
		int firstRow = screen.getListView().getFirstVisiblePosition();
		// A first row above 0 keeps the later position checks from passing trivially.
		assertTrue(firstRow > 0);

		controller.pause().stop();
		// Leaving this screen starts no service, so there is no playlist save as there is with a
		// playlist manager.
		assertNull(shadowOf(host.app).peekNextStartedService());
		// Playback goes on while the screen is stopped, and on return the screen shows the
		// still-playing interview.
		host.play(Duration.ofSeconds(2));
		controller.restart().start().resume();
		host.play(Duration.ofSeconds(1));
		assertEquals("Radio68226 interview", text(screen, R.id.track_title));
		assertShown(screen, R.id.pause);
		assertEquals(firstRow, screen.getListView().getFirstVisiblePosition());

		// The file is tagged before its info is opened, so the artist and the year 2013 can only
		// come from its tags; the album is left null.
		tagFile(StationServer.BASE + "radio68226/interview.mp3", "Host radio68226", null, "2013");
		assertEquals("Host radio68226", text(trackInfo(screen, 2), R.id.artist_text));
		// recreate replaces the activity, so the screen is fetched again and the old reference is
		// not used.
		controller.recreate();
		host.play(Duration.ofSeconds(1));
		screen = controller.get();
		// After rotation the current index is 2, which is the interview that was tapped.
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertShown(screen, R.id.pause);
		assertEquals(firstRow, screen.getListView().getFirstVisiblePosition());
		// The info dialog that was open before rotation is shown again with the tagged values.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Host radio68226", text(info, R.id.artist_text));
		assertEquals("2013", text(info, R.id.year_text));
	}

	/** Long-presses a row and picks the context menu entry with the given title. */
	private void longPress(Radio68226 screen, int row, String entry) {
		ListView list = screen.getListView();
		// Selecting the row first and settling lays it out, so contextMenu can find the row's
		// view.
		list.setSelection(row);
		host.settle();
		clickEntry(contextMenu(list, row), entry);
	}

	/** Opens a row's track info and waits for its lookup; gives the info dialog. */
	private Dialog trackInfo(Radio68226 screen, int row) throws Exception {
		longPress(screen, row, "Track info");
		// get throws a TimeoutException if the lookup takes longer than 30 s, which fails the test
		// instead of hanging it.
		screen.trackInfoTask.get(30, TimeUnit.SECONDS);
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private static void assertShown(Radio68226 screen, int button) {
		assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
		// The opposite button is derived so one call checks both halves of the play/pause toggle.
		int other = button == R.id.play ? R.id.pause : R.id.play;
		assertEquals(View.GONE, screen.findViewById(other).getVisibility());
	}
}
