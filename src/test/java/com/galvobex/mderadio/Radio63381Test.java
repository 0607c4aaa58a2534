/*
 * Checks Radio63381 opened from the launcher: three rows from resource arrays, the live stream
 * playing at once, and an options menu without refresh or share. Playback tests compare time
 * readings and sampled visibilities to show the time moves while playing and blinks only while
 * paused. Track-info tests long-press a row (longPress), pick Track info and wait for
 * showingTrackInfo (trackInfo), then read the visible fields (fields). One test holds lookups in a
 * PausedExecutorService to cancel one midway. The last two tests show the screen adopting the
 * service's list on rotation but ignoring another station's list.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.shows;
import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import station.StationServer;

/**
 * Radio63381 as the launcher opens it, where it takes another path than Radio63378: its list comes
 * from its arrays, its time display blinks through the inverted ProgressController calls, its
 * track-info helpers fill the screen's own fields, and its service connection adopts only this
 * station's list.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio63381Test {
	/**
	 * Station key passed to StationServer for the stream title, bitrate and name this screen
	 * expects.
	 */
	static final String STATION = "radio63381";
	static final String INTERVIEW = StationServer.BASE + STATION + "/interview.mp3";

	private StationHost host;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
	}

	@Test
	public void opensWithTheTracksOfItsArraysPlaysTheLiveStreamAndOffersNoRefresh() {
		// Two seconds of play let the first load start the live stream before the rows and
		// controls are read.
		Radio63381 radio = host.launch(Radio63381.class).get();
		host.play(Duration.ofSeconds(2));

		assertEquals("Radio 63381", radio.getSupportActionBar().getTitle().toString());
		// Only three rows, all from arrays: no podcast expansion, unlike Radio63380 and
		// Radio63382.
		assertEquals("Radio63381 live|Radio63381 jingle|Radio63381 interview", rows(radio));
		assertEquals("Radio63381 live", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause));
		// A fresh MenuBuilder passed straight to onCreateOptionsMenu shows what the screen
		// inflates, here without refresh or share but with the mode, stop and goto items.
		Menu menu = new MenuBuilder(radio);
		radio.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
		assertNull(menu.findItem(R.id.share));
		assertTrue(menu.findItem(R.id.shuffle_mode_on) != null && menu.findItem(R.id.repeat_mode_all) != null
				&& menu.findItem(R.id.stop) != null && menu.findItem(R.id.goto_current_track) != null);
	}

	@Test
	public void aTappedRowPlaysAndItsTimeBlinksOnlyWhilePaused() {
		Radio63381 radio = host.launch(Radio63381.class).get();
		shadowOf(radio.getListView()).performItemClick(2);
		host.settle();
		host.play(Duration.ofMillis(1500));
		assertEquals("Radio63381 interview", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause) && !shows(radio, R.id.play));
		String time = text(radio, R.id.time_current);
		host.play(Duration.ofSeconds(2));
		// Two seconds later the reading differs, so progress updates are running while playing.
		assertNotEquals(time, text(radio, R.id.time_current));

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(shows(radio, R.id.play) && !shows(radio, R.id.pause));
		// While paused both VISIBLE and INVISIBLE are seen within two seconds; after play only
		// VISIBLE is seen.
		assertEquals(setOf(View.VISIBLE, View.INVISIBLE), host.visibilitiesOverTwoSeconds(radio.findViewById(R.id.time_current)));

		radio.findViewById(R.id.play).performClick();
		host.settle();
		assertTrue(shows(radio, R.id.pause));
		assertEquals(setOf(View.VISIBLE), host.visibilitiesOverTwoSeconds(radio.findViewById(R.id.time_current)));

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		assertTrue(shows(radio, R.id.play));
		assertEquals("0:00", text(radio, R.id.time_current));
		// Stop both resets the time and empties the track title.
		assertEquals("", text(radio, R.id.track_title));
	}

	@Test
	public void trackInfoShowsAStreamsStatusUntilItsOkIsPressed() throws Exception {
		Radio63381 radio = host.launch(Radio63381.class).get();
		// The context menu lists Track info first and Share second, and trackInfo relies on that
		// order by clicking item 0.
		AlertDialog menu = longPress(radio, 0);
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
		AlertDialog info = trackInfo(radio, menu);
		String separator = System.getProperty("line.separator");
		// A stream's title is its row title, two line separators, then the title the station
		// reports.
		assertEquals("Radio63381 live" + separator + separator + StationServer.streamTitle(STATION), text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith(
				radio.getString(R.string.metadata_bitrate, StationServer.bitrate(STATION))));
		// Only the description is visible for the stream, so fields returns it with no separators.
		assertEquals("The station's live stream", fields(info));

		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the OK handler's dismissal before the flag is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(info.isShowing());
		assertFalse(radio.showingTrackInfo);
	}

	@Test
	public void cancellingTheTrackInfoProgressCancelsTheLookup() {
		// The paused executor keeps the lookup from running, so the progress dialog stays up and
		// can be cancelled before any result exists.
		PausedExecutorService lookups = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		Radio63381 radio = host.launch(Radio63381.class).get();
		shadowOf(longPress(radio, 0).getListView()).performItemClick(0);
		// Read right after Track info is picked, while the lookup is held, so task is the same one
		// the cancel must stop.
		LoadTask<?, ?> task = radio.pendingTask;
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		// Cancelling marks the task cancelled and clears pendingTask at once. Running the held
		// lookup afterwards finishes the task, but it neither sets showingTrackInfo nor opens a
		// new dialog, so the cancelled progress dialog is still the latest.
		assertTrue(task.isCancelled());
		assertNull(radio.pendingTask);
		lookups.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertFalse(radio.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(qualifiers = "w360dp-h260dp")
	public void rotatingAndComingBackKeepThePlayingTrackAndTheOpenInfoDialog() throws Exception {
		// Tagged before launch so the interview's lookup finds artist, album and year.
		tagFile(INTERVIEW, "Host " + STATION, "Interviews", "2013");
		ActivityController<Radio63381> controller = host.launch(Radio63381.class);
		shadowOf(controller.get().getListView()).performItemClick(2);
		host.settle();
		host.play(Duration.ofSeconds(2));
		// the short screen shows one row: scrolled to the last
		controller.get().getListView().setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog info = trackInfo(controller.get(), longPress(controller.get(), 2));
		assertEquals("Radio63381 interview", text(info, R.id.title_text));
		// All four fields are visible for the tagged file, joined in artist, album, year,
		// description order.
		assertEquals("Host radio63381|Interviews|2013|An interview from the archive", fields(info));

		// After recreate the screen uses the service's playlist object itself rather than building
		// its own.
		controller.recreate();
		host.settle();
		Radio63381 radio = controller.get();
		// the new screen takes over the service's copy of this station's list
		assertSame(host.audioService.getPlaylist(), radio.playlist);
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		assertEquals("Radio63381 interview", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause));
		info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Radio63381 interview", text(info, R.id.title_text));
		assertEquals("Host radio63381|Interviews|2013|An interview from the archive", fields(info));

		// Going to the background and back keeps scroll position 2. With one row fitting on this
		// 260 dp screen, rows() sees only the interview, marked row_playing.
		controller.pause().stop();
		host.settle();
		controller.restart().start().resume();
		host.settle();
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		assertEquals("Radio63381 interview", rows(radio));
		assertEquals(radio.getString(R.string.row_playing), text(radio.getListView().getChildAt(0), R.id.row_state));
		String time = text(radio, R.id.time_current);
		host.play(Duration.ofSeconds(2));
		// The time moves after the return, so the progress updates restart on resume.
		assertNotEquals(time, text(radio, R.id.time_current));
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		host.cycleModes(host.launch(Radio63381.class).get());
	}

	@Test
	public void anotherStationsListInTheServiceIsLeftToIt() {
		// Another station's list, with Radio63378's id and arrays, is placed in the service before
		// launch. The screen must still show its own three rows and put its own live stream on the
		// service.
		Playlist other = new PlaylistBuilder(host.app).setId("Radio63378/radio_playlist")
				.setTracks(host.app, R.array.Radio63378_track_files, R.array.Radio63378_track_titles,
						R.array.Radio63378_track_descriptions, R.array.Radio63378_track_types)
				.build();
		host.audioService.setPlaylist(other);

		Radio63381 radio = host.launch(Radio63381.class).get();
		host.play(Duration.ofSeconds(1));
		assertEquals("Radio63381 live|Radio63381 jingle|Radio63381 interview", rows(radio));
		assertEquals("Radio63381 live", host.audioService.getNowPlayingText());
	}

	/** Long-presses a row; the context menu shows as a dialog. */
	private static AlertDialog longPress(Radio63381 radio, int row) {
		ListView list = radio.getListView();
		// Children are indexed from the first visible position, so the row is shifted by it. On a
		// list scrolled to 2, row 2 is child 0.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks Track info and waits for the lookup to open the info dialog. */
	private static AlertDialog trackInfo(Radio63381 radio, AlertDialog menu) throws InterruptedException {
		shadowOf(menu.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The lookup runs off the main looper, so this polls up to 300 times at 50 ms (about
		// fifteen seconds), idling the looper each time so the result can post.
		for (int i = 0; i < 300 && !radio.showingTrackInfo; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/** The shown artist, album, year and description of the info dialog. */
	private static String fields(Dialog info) {
		// Joins only the visible fields with "|" and no leading separator. The tagged interview
		// gives "Host radio63381|Interviews|2013|An interview from the archive"; the stream gives
		// just its description.
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text }) {
			TextView view = (TextView) info.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				text.append(text.length() > 0 ? "|" : "").append(view.getText());
			}
		}
		return text.toString();
	}

	/**
	 * Order-free, so it compares equal to the visibility set however the samples fell.
	 */
	private static Set<Integer> setOf(Integer... values) {
		Set<Integer> set = new HashSet<Integer>();
		for (Integer value : values) {
			set.add(value);
		}
		return set;
	}

	/**
	 * Reads attached children only, so a short screen yields the visible rows and not the whole
	 * list.
	 */
	private static String rows(Radio63381 radio) {
		ListView list = radio.getListView();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			text.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		return text.toString();
	}
}
