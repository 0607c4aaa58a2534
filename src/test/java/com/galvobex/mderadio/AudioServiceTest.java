/*
 * Robolectric tests of AudioService's play, pause, stop, next, previous, repeat and error handling
 * over a three-track playlist. Each test sends commands through onStartCommand and advances the
 * main looper's clock with idle, so ShadowMediaPlayer prepares for PREPARE ms and then plays. The
 * tests then check the recorded broadcasts and the service's state. setUp registers the fake media
 * for each URI before building the service, then hands over the playlist with setPlaylist followed
 * by syncState, as a screen would.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven as Android drives it: created once, handed the screens' intents through
 * onStartCommand; ShadowMediaPlayer is the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String EXTRA = "com.galvobex.mderadio.extra.";
	static final String BROADCAST = "com.galvobex.mderadio.broadcast.";
	// three network tracks: the stations' asset entry can't be closed under Robolectric on JDK 17
	static final String[] FILES = { "http://localhost:8763/radio63381/live",
			"http://localhost:8763/radio63381/interview.mp3", "http://localhost:8763/radio63381/news.mp3" };
	static final String[] TITLES = { "Radio63381 live", "Radio63381 interview", "Radio63381 news" };
	/**
	 * Every source takes 300 ms to prepare, so the timings in the tests add this before any
	 * playback time.
	 */
	static final int PREPARE = 300;
	/**
	 * The news track lasts 4 s, so idling past PREPARE + NEWS_LENGTH reaches its end.
	 */
	static final int NEWS_LENGTH = 4000;

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Media info is registered before the player is given a data source, so the shadow knows
		// each source's length and preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[0]), new MediaInfo(3600000, PREPARE));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]), new MediaInfo(60000, PREPARE));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), new MediaInfo(NEWS_LENGTH, PREPARE));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The track types follow the order of FILES: index 0 is a live stream, and 1 and 2 are
		// remote files.
		playlist = new PlaylistBuilder("Radio63381/radio_playlist_357615_10265_63381", "Radio63381")
				.addTrackResources(FILES, TITLES, TITLES,
						new String[] { "LIVE_STREAM", "REMOTE_FILE", "REMOTE_FILE" })
				.build();
		// what a screen does before each play
		service.setPlaylist(playlist);
		service.syncState();
	}

	private void send(String action) {
		service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
	}

	private void play(int track) {
		Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", track);
		// The tests only check that this same value comes back in STATE_CHANGED.
		intent.putExtra(EXTRA + "PLAYER_TYPE", 3);
		service.onStartCommand(intent, 0, 1);
	}

	private static void idle(long millis) {
		// idleFor advances the looper's clock and runs whatever falls due, which drives the shadow
		// player through preparation and playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> sent(String broadcast) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + broadcast).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : sent("STATE_CHANGED")) {
			states.add(intent.getStringExtra(EXTRA + "STATE"));
		}
		return states;
	}

	private Intent last(String broadcast) {
		List<Intent> found = sent(broadcast);
		// Throws IndexOutOfBoundsException when nothing of that kind was sent.
		return found.get(found.size() - 1);
	}

	@Test
	public void playsTheChosenTrack() {
		play(2);
		// Before the clock moves, only Preparing has been broadcast, but the title and the track
		// change are sent at once.
		assertEquals(Arrays.asList("Preparing"), states());
		assertEquals("Radio63381 news", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(1, sent("TRACK_CHANGED").size());
		idle(PREPARE);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(3, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Radio63381 news", service.getNowPlayingText());

		idle(2000);
		// The position may trail the clock slightly, hence at least 1900 rather than exactly 2000.
		assertTrue(service.getCurrentPosition() >= 1900);
		assertTrue(last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1900);
	}

	@Test
	public void pauseThenPlayResumes() {
		play(1);
		idle(PREPARE + 1000);
		send(service.getPauseAction());
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		int paused = service.getCurrentPosition();
		idle(3000);
		// A paused player doesn't advance while the clock runs.
		assertEquals(paused, service.getCurrentPosition());

		play(1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		idle(1000);
		// Playing again resumes from the paused position, within 50 ms.
		assertEquals(paused + 1000, service.getCurrentPosition(), 50);
	}

	@Test
	public void stopResetsThePosition() {
		play(1);
		idle(PREPARE + 2000);
		send(service.getStopAction());
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(0, service.getCurrentPosition());

		// playing the stopped track again starts it over
		play(1);
		idle(PREPARE + 500);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// The track starts over: 500 ms in after preparation, not 2500.
		assertEquals(500, service.getCurrentPosition(), 50);
	}

	@Test
	public void nextAndPreviousFollowTheSequence() {
		play(2);
		idle(PREPARE);
		send(service.getNextAction());
		// In sequence mode, next from the last index wraps to 0 and previous from 0 wraps back to
		// 2. The player stays in Preparing until the clock moves.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Radio63381 live", service.getNowPlayingText());
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		send(service.getPreviousAction());
		assertEquals(2, playlist.getCurrentIndex());
		idle(PREPARE);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Radio63381 news", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousFollowTheShuffle() {
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		play(2);
		idle(PREPARE);
		send(service.getNextAction());
		int next = playlist.getCurrentIndex();
		// Shuffle never picks the current track as the next one.
		assertNotEquals(2, next);
		assertEquals(TITLES[next], service.getNowPlayingText());
		send(service.getNextAction());
		// the third track of the pass
		assertEquals(3 - next - 2, playlist.getCurrentIndex());
		send(service.getPreviousAction());
		// Previous steps back through the shuffled pass, not through the list order.
		assertEquals(next, playlist.getCurrentIndex());
		idle(PREPARE);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void endOfTheLastTrackStopsWithRepeatOff() {
		play(2);
		idle(PREPARE + NEWS_LENGTH + 100);
		// With repeat off, the end of the last track stops playback and keeps the index.
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void endOfATrackPlaysItAgainWithOneTrackRepeat() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		play(2);
		// ONE_TRACK prepares the same track again, which sends a second TRACK_CHANGED and restarts
		// the position, here about 100 ms in.
		idle(PREPARE + NEWS_LENGTH + PREPARE + 100);
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(2, sent("TRACK_CHANGED").size());
		assertEquals(100, service.getCurrentPosition(), 50);
	}

	@Test
	public void endOfTheLastTrackWrapsWithAllTracksRepeat() {
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		play(2);
		// ALL_TRACKS wraps from the last index to 0 and plays that track.
		idle(PREPARE + NEWS_LENGTH + PREPARE);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Radio63381 live", service.getNowPlayingText());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void aSourceThatFailsReportsAnErrorAndStops() {
		// A data source exception fails the play at once, broadcasting ERROR and Stopped without
		// ever preparing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
		play(1);
		assertEquals("Could not play Radio63381 interview", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Stopped"), states());

		// a player error while playing ends the same way, not in the next track
		MediaInfo failing = new MediaInfo(60000, PREPARE);
		// The shadow player raises an error 1000 ms into playback. After PREPARE + 1500 the
		// service has stopped on that track instead of moving on.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		// Registering again replaces the earlier info for FILES[2].
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), failing);
		play(2);
		idle(PREPARE + 1500);
		assertEquals("Could not play Radio63381 news", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void playWithResumeDisabledStartsThePausedTrackOver() {
		play(1);
		idle(PREPARE + 2000);
		send(service.getPauseAction());
		// With resume off, play on the paused track prepares it again from 0 instead of resuming.
		service.setResumeEnabled(false);
		play(1);
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		idle(PREPARE + 100);
		assertEquals(100, service.getCurrentPosition(), 50);
	}

	@Test
	public void syncStatePutsAHandedPlaylistOnTheServiceTrack() {
		play(2);
		idle(PREPARE);
		// a screen's freshly loaded copy of the same playlist
		Playlist copy = new PlaylistBuilder(playlist.getId(), "Radio63381").addTracks(playlist.getTracks()).build();
		copy.setCurrentIndex(0);
		service.setPlaylist(copy);
		service.syncState();
		assertEquals(2, copy.getCurrentIndex());
		assertEquals(PlaybackState.Playing, copy.getPlaybackState());
	}

	@Test
	public void firstLoadChecksFollowWhatWasAsked() {
		// A fresh service with no play request should start playback and reports no start
		// requested. After play both flags flip, pause leaves them as they are, and stop clears
		// the request.
		assertTrue(service.shouldStartPlayback());
		assertFalse(service.wasStartRequested());
		play(1);
		assertFalse(service.shouldStartPlayback());
		assertTrue(service.wasStartRequested());
		idle(PREPARE);
		send(service.getPauseAction());
		assertTrue(service.wasStartRequested());
		send(service.getStopAction());
		assertFalse(service.shouldStartPlayback());
		assertFalse(service.wasStartRequested());
	}
}
