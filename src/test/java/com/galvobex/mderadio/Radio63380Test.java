/*
 * Exercises Radio63380 in a fixed 360x640 dp window, with open() storing the controller and
 * activity so later recreate, pause/stop and restart calls reach the same screen. The tests cover
 * the first load that expands the station into five rows and starts the live stream, the
 * play/pause/stop controls and the paused blink, and the options menu's refresh, modes and stop.
 * They also cover track info for each kind of row, rotation and leaving/returning with the saved
 * playlist, and the share text's field order. row() reads titles from attached child views, so its
 * positions count from the first visible row.
 */
package com.galvobex.mderadio;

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
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import station.StationServer;

/**
 * Radio63380 runs the same jobs as Radio63378 through its own parts: the receivers inside the
 * screen, RadioServiceConnection, ProgressRunnable and BlinkRunnable, and the track-info listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Radio63380Test {
	/**
	 * The first row's URI, which is the item the first load starts and the one the menu's share
	 * text ends with.
	 */
	static final String LIVE = StationServer.BASE + "radio63380/live";
	static final String INTERVIEW = StationServer.BASE + "radio63380/interview.mp3";

	private StationHost host;
	private ActivityController<Radio63380> controller;
	private Radio63380 radio;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
	}

	/**
	 * Tests that reopen the screen call this again, because radio would otherwise still point at
	 * the destroyed activity.
	 */
	private void open() {
		controller = host.launch(Radio63380.class);
		radio = controller.get();
	}

	/**
	 * getChildAt indexes attached children, so on a scrolled list position 0 is the first visible
	 * row, not the adapter's first item.
	 */
	private String row(int position) {
		return ((TextView) radio.getListView().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void openingExpandsTheStationAndStartsItsStream() {
		// Built directly instead of through host.launch so the menu can be taken before
		// host.settle. After settling, the refresh item has no action view, which the refresh test
		// below shows is the busy indicator.
		controller = Robolectric.buildActivity(Radio63380.class).setup();
		radio = controller.get();
		Menu menu = optionsMenu(radio);
		assertEquals("Radio 63380", radio.getSupportActionBar().getTitle());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// Five rows: live, jingle (row 1), interview, and two expanded podcast episodes, the first
		// of them at row 3.
		assertEquals(5, radio.getListView().getCount());
		assertEquals("Radio63380 jingle", row(1));
		assertEquals(StationServer.episodeTitle("radio63380", 1), row(3));
		assertEquals(LIVE, host.audioService.getCurrentItem().getUri());
		assertEquals("Radio63380 live", text(radio, R.id.track_title));
		// The playlist file is written under the app's files dir during that first load, already
		// present once settle returns.
		assertTrue(new File(radio.getFilesDir(), "Radio63380_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowIt() {
		open();
		shadowOf(radio.getListView()).performItemClick(2);
		host.settle();
		host.play(Duration.ofSeconds(3));
		assertEquals("Radio63380 interview", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause));
		assertFalse(shows(radio, R.id.play));
		// The time reads 0:02 after three seconds of play here and 0:04 after two more once
		// resumed, so the clock neither runs while paused nor starts again from zero.
		assertEquals("0:02", text(radio, R.id.time_current));

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(shows(radio, R.id.play));
		// Hidden after the first half second and shown after the next, so the paused time toggles
		// on each half-second step.
		host.play(Duration.ofMillis(500));
		assertFalse(shows(radio, R.id.time_current));
		host.play(Duration.ofMillis(500));
		assertTrue(shows(radio, R.id.time_current));

		radio.findViewById(R.id.play).performClick();
		host.settle();
		host.play(Duration.ofSeconds(2));
		assertTrue(shows(radio, R.id.pause));
		assertEquals("0:04", text(radio, R.id.time_current));

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		// Stop resets the time to 0:00 even though the track had reached 0:04.
		assertEquals("0:00", text(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.play));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void theOptionsMenuRefreshesSetsModesAndStops() {
		open();
		Menu menu = optionsMenu(radio);
		// The refresh item carries an action view only while the reload runs; after settle it is
		// cleared and the list again has five rows.
		shadowOf(radio).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(5, radio.getListView().getCount());

		// Modes are stored in this preferences file by enum name, for example REPEAT_MODE =
		// "ALL_TRACKS".
		SharedPreferences prefs = radio.getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		shadowOf(radio).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		// After stop there is no current track, so goto_current_track only shows the
		// no_current_track toast.
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Each kind of track reaches the info dialog through its own listener. */
	@Test
	public void trackInfoShowsEachKindOfTracksFields() {
		tagFile(INTERVIEW, null, "Archive", "2013");
		open();

		host.contextItem(radio.getListView(), 0, "Track info");
		// The info dialog is managed under id 2 for every row kind.
		Dialog info = shadowOf(radio).getDialogById(2);
		String title = shownText(info, R.id.title_text);
		// A stream's title joins its row title with the station's reported stream title, and its
		// shoutcast text includes the bitrate in kbit/s.
		assertTrue(title, title.startsWith("Radio63380 live") && title.endsWith(StationServer.streamTitle("radio63380")));
		assertTrue(shownText(info, R.id.shoutcast_text).contains(StationServer.bitrate("radio63380") + " kbit/s"));
		assertEquals("The station's live stream", shownText(info, R.id.description_text));
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// OK clears showingTrackInfo, the flag that rotation uses to decide whether to reopen the
		// dialog.
		assertFalse(radio.showingTrackInfo);
		// Robolectric prepares a managed dialog only when it creates it; Android does each time
		radio.removeDialog(2);

		host.contextItem(radio.getListView(), 2, "Track info");
		info = shadowOf(radio).getDialogById(2);
		assertEquals("Radio63380 interview", shownText(info, R.id.title_text));
		assertEquals("Archive", shownText(info, R.id.album_text));
		assertEquals("2013", shownText(info, R.id.year_text));
		// Null because tagFile was given no artist, and because the shoutcast field is not shown
		// for a file.
		assertNull(shownText(info, R.id.artist_text));
		assertNull(shownText(info, R.id.shoutcast_text));

		radio.removeDialog(2);
		host.contextItem(radio.getListView(), 1, "Track info");
		info = shadowOf(radio).getDialogById(2);
		assertEquals("Radio63380 jingle", shownText(info, R.id.title_text));
		assertEquals("The station's jingle, bundled with the app", shownText(info, R.id.description_text));
		// The bundled jingle's info leaves neither trackInfoItem nor loadTask set afterwards.
		assertNull(radio.trackInfoItem);
		assertNull(radio.loadTask);
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void rotationKeepsThePlaylistItsPositionAndTheOpenInfoDialog() {
		open();
		// The 400 dp height makes the list scroll, so position 1 as the first visible row is
		// something recreate must actually restore.
		radio.getListView().setSelection(1);
		host.play(Duration.ofSeconds(1));
		host.contextItem(radio.getListView(), 1, "Track info");
		// Taken before recreate so the restored dialog can be compared with what was shown.
		String title = radio.trackInfoTitle;
		controller.recreate();
		host.settle();
		radio = controller.get();
		assertEquals(5, radio.getListView().getCount());
		assertEquals(1, radio.getListView().getFirstVisiblePosition());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title, shownText(info, R.id.title_text));
		// the stream went on playing, not started again
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		open();
		host.cycleModes(radio);
	}

	@Test
	public void turningWhileTheJingleInfoLoadsShowsItOnceTheListIsBack() {
		open();
		host.turnWhileJingleInfoLoads(controller);
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void leavingSavesThePlaylistAndComingBackLoadsIt() {
		open();
		radio.getListView().setSelection(2);
		host.play(Duration.ofSeconds(1));
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		// Stopping saves the playlist, with status SAVED. Clearing the in-memory current playlist
		// then makes the restart read the list back from storage rather than reuse the object.
		controller.pause().stop();
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Radio63380_PlaylistManager.readStatus(radio));
		Radio63380_PlaylistManager.setCurrentPlaylist(null);

		controller.restart().start().resume();
		host.settle();
		assertEquals(5, radio.getListView().getCount());
		// After restart the screen is bound again and is playing this station's playlist, still on
		// the live item.
		assertTrue(radio.connected);
		assertTrue(radio.isPlayingPlaylist());
		assertEquals("Radio63380 live", text(radio, R.id.track_title));

		// opened again after Back: the saved list position, the stream still on
		controller.pause().stop().destroy();
		// A new activity, as after Back. It must take the saved scroll position and find the
		// stream still playing instead of starting it over.
		open();
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		assertEquals("Radio63380 live", text(radio, R.id.track_title));
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	/** This screen names a track's artist before its album; the fallbacks are Radio63378's. */
	@Test
	public void shareTextPutsTheArtistBeforeTheAlbum() {
		open();
		host.contextItem(radio.getListView(), 3, "Share");
		// Expected order: the episode title, then artist, podcast name and year in parentheses,
		// then the episode URI.
		assertEquals("Listening to " + StationServer.episodeTitle("radio63380", 1) + " (Host radio63380, "
				+ StationServer.name("radio63380") + " podcast, 2013) "
				+ StationServer.episodeUri("radio63380", 1), sharedText(radio));

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Radio63380 live " + LIVE, sharedText(radio));
		// With no service and no current index, share falls back to the station name alone:
		// "Listening to Radio 63380".
		radio.audioService = null;
		radio.playlist.setCurrentIndex(-1);
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Radio 63380", sharedText(radio));
	}
}
