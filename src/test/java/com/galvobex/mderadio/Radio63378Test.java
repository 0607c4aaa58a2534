/*
 * Drives the Radio63378 screen as a user would: opening it, tapping rows, the playback controls,
 * the options and context menus, the track info dialog, sharing, rotation, and leaving and coming
 * back. Each test gets a fresh StationHost, which launches the screen, lets pending work and
 * playback time run between steps, and holds the audio service the checks read. Checks look at the
 * list adapter, views, dialogs, shared preferences, broadcasts and the playlist manager's status,
 * with streams and files served by StationServer.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.optionsMenu;
import static com.galvobex.mderadio.StationHost.sharedText;
import static com.galvobex.mderadio.StationHost.shows;
import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Radio63378Test {
	/**
	 * The station's first track, expected to start playing on a fresh service.
	 */
	static final String LIVE = StationServer.BASE + "radio63378/live";
	static final String INTERVIEW = StationServer.BASE + "radio63378/interview.mp3";

	private StationHost host;
	private ActivityController<Radio63378> controller;
	private Radio63378 radio;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
	}

	private void open() {
		controller = host.launch(Radio63378.class);
		radio = controller.get();
	}

	private String row(int position) {
		// Reads the title of the AudioItem at that position from the adapter rather than from the
		// row's view.
		return ((AudioItem) radio.getListAdapter().getItem(position)).getTitle();
	}

	@Test
	public void openingLoadsThenExpandsTheStationAndStartsItsStream() {
		// Unlike open, the activity is built here and the host then advances its work one step at
		// a time.
		controller = Robolectric.buildActivity(Radio63378.class).setup();
		radio = controller.get();
		Menu menu = optionsMenu(radio);
		assertEquals("Radio 63378", radio.getSupportActionBar().getTitle());

		// nothing saved yet: LOAD answers NOT_LOADED and the screen asks for EXPAND, refresh spinning
		host.step();
		// The refresh item shows an action view while the expand runs and loses it when the expand
		// finishes.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// Five rows: three from the arrays, then two episodes in place of the feed row.
		assertEquals(5, radio.getListView().getCount());
		assertEquals("Radio63378 interview", row(2));
		assertEquals(StationServer.episodeTitle("radio63378", 1), row(3));
		// a fresh service starts the station's first track
		assertEquals(LIVE, host.audioService.getCurrentItem().getUri());
		// The EXPAND the screen asked for also saved the playlist file.
		assertTrue(new File(radio.getFilesDir(), "Radio63378_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowIt() {
		open();
		// Row 2 is the interview file.
		shadowOf(radio.getListView()).performItemClick(2);
		host.play(Duration.ofSeconds(3));
		assertEquals("Radio63378 interview", text(radio, R.id.track_title));
		assertTrue(shows(radio, R.id.pause));
		assertFalse(shows(radio, R.id.play));
		assertEquals("0:02", text(radio, R.id.time_current));

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(shows(radio, R.id.play));
		// paused, the time blinks
		host.play(Duration.ofMillis(500));
		// While paused, each 500 ms turns the clock's visibility off, then on again.
		assertFalse(shows(radio, R.id.time_current));
		host.play(Duration.ofMillis(500));
		assertTrue(shows(radio, R.id.time_current));

		radio.findViewById(R.id.play).performClick();
		host.play(Duration.ofSeconds(2));
		assertTrue(shows(radio, R.id.pause));
		assertEquals("Radio63378 interview", host.audioService.getCurrentItem().getTitle());
		// Play resumes the track instead of restarting it at 0:00.
		assertNotEquals("0:00", text(radio, R.id.time_current));

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		// Stop sets the clock back to 0:00 and brings back the Play button.
		assertEquals("0:00", text(radio, R.id.time_current));
		assertTrue(shows(radio, R.id.play));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void theOptionsMenuRefreshesSetsModesAndStops() {
		open();
		Menu menu = optionsMenu(radio);
		shadowOf(radio).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(5, radio.getListView().getCount());

		// The menu stores each mode as its enum name in these preferences and also applies it to
		// the service.
		SharedPreferences prefs = radio.getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().getRepeatMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

		shadowOf(radio).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		// After Stop there is no current track to go to, so only a toast appears.
		assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAStreamShowsTheStationsMetadata() {
		open();
		// Opens row 0, the live stream, through its context menu entry titled Track info.
		host.contextItem(radio.getListView(), 0, "Track info");
		// Track info is shown as managed dialog 2.
		assertEquals(Integer.valueOf(2), shadowOf(radio).getLastShownDialogId());
		Dialog info = shadowOf(radio).getDialogById(2);
		String title = text(info, R.id.title_text);
		// The title starts with the row's title and ends with the stream title reported by the
		// server.
		assertTrue(title, title.startsWith("Radio63378 live") && title.endsWith(StationServer.streamTitle("radio63378")));
		String station = text(info, R.id.shoutcast_text);
		assertTrue(station, station.contains("Station online") && station.contains(StationServer.bitrate("radio63378") + " kbit/s"));
		// A stream has no artist, so that line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndShareSendsItsDescription() {
		// Tagged before opening so the info dialog can read artist and year; the album is null, so
		// its line is hidden.
		tagFile(INTERVIEW, "Host radio63378", null, "2013");
		open();
		host.contextItem(radio.getListView(), 2, "Track info");
		Dialog info = shadowOf(radio).getDialogById(2);
		assertEquals("Radio63378 interview", text(info, R.id.title_text));
		assertEquals("Host radio63378", text(info, R.id.artist_text));
		assertEquals("2013", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		host.contextItem(radio.getListView(), 2, "Share");
		// A file's share text is "Listening to", its title, then its address.
		assertEquals("Listening to Radio63378 interview " + INTERVIEW, sharedText(radio));
	}

	@Test
	@Config(qualifiers = "w360dp-h360dp")
	public void rotationKeepsThePlaylistItsPositionAndTheOpenInfoDialog() {
		open();
		host.play(Duration.ofSeconds(1));
		// Scrolls so that row 2 is the first one visible, a position the recreated screen must
		// restore.
		radio.getListView().setSelection(2);
		host.settle();
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		host.contextItem(radio.getListView(), 2, "Track info");
		// The open dialog's title, kept to compare after recreation.
		String title = radio.trackInfoTitle;
		controller.recreate();
		host.settle();
		radio = controller.get();
		assertEquals(5, radio.getListView().getCount());
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		// The recreated screen remembers that track info was open.
		assertTrue(radio.showingTrackInfo);
		// Android reopens the managed dialog the old screen had open; Robolectric leaves that to us
		radio.showDialog(2);
		Dialog info = shadowOf(radio).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		// the service kept playing the station through it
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
	public void leavingSavesThePlaylistAndComingBackLoadsIt() {
		open();
		// Leaving the screen saves the playlist, and the status becomes SAVED.
		controller.pause().stop();
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Radio63378_PlaylistManager.getStatus(radio));
		// With the static playlist cleared, coming back must load the saved file rather than reuse
		// what is in memory.
		Radio63378_PlaylistManager.setCurrentPlaylist(null);

		shadowOf(radio.getApplication()).clearBroadcastIntents();
		controller.restart().start().resume();
		host.settle();
		// The first broadcast after coming back is PLAYLIST_LOADED, so the saved file was used.
		Intent loaded = shadowOf(radio.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(5, Radio63378_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(5, radio.getListView().getCount());
		assertTrue(radio.isServicePlayingPlaylist());
	}

	/** The share text: the service's track with its address, else the chosen track, else the station. */
	@Test
	public void shareTextFallsBackFromThePlayingTrackToTheStation() {
		open();
		// Row 3 is the first episode; tapping it makes the service play it.
		shadowOf(radio.getListView()).performItemClick(3);
		host.settle();
		// Sharing from the menu uses the playing track: its title and its address.
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to " + StationServer.episodeTitle("radio63378", 1) + " "
				+ StationServer.episodeUri("radio63378", 1), sharedText(radio));

		// an episode has album, artist and year
		host.contextItem(radio.getListView(), 3, "Share");
		// The row's own Share adds album, artist and year in parentheses between the title and the
		// address.
		assertEquals("Listening to " + StationServer.episodeTitle("radio63378", 1) + " ("
				+ StationServer.name("radio63378") + " podcast, Host radio63378, 2013) "
				+ StationServer.episodeUri("radio63378", 1), sharedText(radio));

		// With no service and no chosen track, sharing falls back to the station's name alone.
		radio.audioService = null;
		radio.playlist.setCurrentIndex(-1);
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Radio 63378", sharedText(radio));
	}
}
