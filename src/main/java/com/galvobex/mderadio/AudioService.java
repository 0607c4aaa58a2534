/*
 * Owns one MediaPlayer at a time and drives it from start commands. Each new track goes through
 * playCurrentTrack, which builds a fresh player and prepares it asynchronously; onPrepared starts
 * it, onCompletion advances or stops, and onError stops. Every state change passes through
 * setState, which updates the shared playlist, schedules the position reports and broadcasts the
 * new state.
 */
package com.galvobex.mderadio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it. The screens bind it to read its state, send it the play,
 * pause, stop, previous and next actions through startService, and follow it through the
 * broadcasts that their AudioServiceReceivers read. The START action only starts it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.galvobex.mderadio.audio.action.";
	private static final String BROADCAST = "com.galvobex.mderadio.broadcast.";
	private static final String EXTRA = "com.galvobex.mderadio.extra.";

	private final ServiceBinder binder = new ServiceBinder(this);
	private final Handler handler = new Handler();
	/** Reports the position about once a second while playing. */
	private final Runnable positionReporter = new Runnable() {
		@Override
		public void run() {
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
			sendBroadcast(intent);
			// Reposts itself, so the reports continue until setState or onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** Whether PLAY of the paused current track continues where it paused; each PLAY sets it again. */
	private boolean resumeEnabled = true;
	/**
	 * Set on the first playCurrentTrack and never cleared.
	 */
	private boolean playRequested;
	private boolean loggingEnabled;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent leaves action null, and each equals call on it is false, so nothing
		// happens.
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
		} else if (getPauseAction().equals(action)) {
			// Only a playing track pauses; a PAUSE while Preparing or stopped is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// moveToNext and moveToPrevious answer whether there is another track; when they say
			// no, the current playback goes on untouched.
			if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
				playCurrentTrack();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				playCurrentTrack();
			}
		}
		// Not sticky: a service the system kills is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Also removes the pending position report, which would otherwise run on a destroyed
		// service.
		releasePlayer();
		handler.removeCallbacks(positionReporter);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Makes the held playlist agree with the service: its selection on the track the service is
	 * on, where that track is in it, and its playback state.
	 */
	public void syncState() {
		// Does nothing without a playlist; when the current track is not in it, only the state is
		// copied.
		if (playlist != null) {
			int index = playlist.indexOf(currentItem);
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
			playlist.setPlaybackState(state);
		}
	}

	/** Whether the service logs its state changes; a screen passes its logging flag. */
	public void configure(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	public void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	public void resetPosition() {
		// Only a started player can seek; a Preparing or stopped one is left alone.
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(0);
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** In milliseconds; -1 without a track. */
	public int getCurrentPosition() {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			return player.getCurrentPosition();
		}
		// While preparing or stopped, a chosen track reports 0.
		return currentItem != null ? 0 : -1;
	}

	/** The current track's title, or its address when it has none. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Whether the current track comes from the network: a live stream or a remote file. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** True until the service is first asked to play. */
	public boolean shouldStartPlayback() {
		return !playRequested;
	}

	/** Whether it was asked to play and has not stopped since. */
	public boolean wasStartRequested() {
		return state != PlaybackState.Stopped;
	}

	/** An index out of range plays the first track. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Resuming needs a live, same track: paused on track 2 and asked for track 2, the player
		// simply starts again; asked for track 3, or with resume turned off, the asked track plays
		// from its beginning.
		boolean resume = resumeEnabled && state != PlaybackState.Stopped
				&& AudioItem.isSameItem(currentItem, playlist.getItem(index));
		// Turned back on each time, so setResumeEnabled(false) affects only the next PLAY.
		resumeEnabled = true;
		playlist.setCurrentIndex(index);
		if (!resume) {
			playCurrentTrack();
		} else if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** Plays the playlist's current track from its start. */
	private void playCurrentTrack() {
		// The previous player is released first, so two tracks never play together.
		releasePlayer();
		playRequested = true;
		currentItem = playlist.getCurrentItem();
		// Both broadcasts go out before preparing, so the screens show the new track while it
		// loads.
		sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// An asset's URI is relative to the playlist's asset folder.
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closed as soon as setDataSource returns, which MediaPlayer allows since it
					// keeps its own reference to the file.
					fd.close();
				}
			} else {
				player.setDataSource(currentItem.getUri());
			}
		} catch (IOException e) {
			// fail broadcasts the error and stops, so no Preparing state is reported for a track
			// that couldn't be opened.
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The end of a track moves on by the playlist's modes, or stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			playCurrentTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
		// and advance the playlist.
		return true;
	}

	private void fail() {
		Intent intent = broadcast("ERROR");
		// The message names the failed track by its title, or its address when it has none.
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, getNowPlayingText()));
		sendBroadcast(intent);
		stop();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (loggingEnabled) {
			Log.d("AudioService", newState.name() + " " + getNowPlayingText());
		}
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		// Removing first keeps at most one report pending; only Playing schedules the next one, so
		// a pause stops the reports.
		handler.removeCallbacks(positionReporter);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionReporter, 1000);
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// The player type is always STREAM's code, whatever the track's source.
		intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.getCode());
		sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		// With the default category added, a receiver's filter must list that category to get the
		// broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
