/*
 * Reacts to the playlist manager's broadcasts for the radio activity, which creates and registers
 * it in onStart and unregisters it in onStop. When a playlist has been loaded or expanded, it
 * takes the manager's current playlist, forces repeat off and the activity's playlist mode onto
 * it, installs it in the activity and the audio service, and refreshes the list. A failed load
 * makes the activity expand the playlist instead, and an expand, or an expand error, hides the
 * refresh spinner. Both success paths first decide whether the service is playing this playlist,
 * comparing against the playlist the activity held before it is replaced.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68226$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio68226 radio;

	public Radio68226$PlaylistManagerReceiver(Radio68226 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if ("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			boolean playlistIsPlaying = false;
			if (this.radio.audioService != null) {
				Playlist servicePlaylist = this.radio.audioService.getPlaylist();
				// Worked out before this.radio.playlist is replaced, so the old playlist is
				// compared; a service holding no playlist counts as playing this one.
				if (servicePlaylist == null || servicePlaylist.isSamePlaylist(this.radio.playlist)) {
					playlistIsPlaying = true;
				}
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = this.radio.getPlaylistMode();

			Playlist loadedPlaylist = Radio68226_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.radio.playlist = loadedPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setPlaylistMode(mode);
				Radio68226.setPlaylistOnAudioService(this.radio, this.radio.playlist);

				Radio68226.refreshList(this.radio, this.radio.getListView());

				// Only the load path saves here; the activity's expandPlaylist asks the manager to
				// save after expanding.
				this.radio.savePlaylist();
				
				// If the loaded playlist is the one being played, hand it to the audio service
				if (playlistIsPlaying) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.syncState();
				}

				this.radio.updateNowPlaying();
				
				if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getPlaybackState() == PlaybackState.Paused) {
					Radio68226.startBlinking(this.radio);
				}
			}
		} else if ("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			this.radio.expandPlaylist();
		} else if ("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			boolean playlistIsPlaying = false;
			if (this.radio.audioService != null) {
				Playlist servicePlaylist = this.radio.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.isSamePlaylist(this.radio.playlist)) {
					playlistIsPlaying = true;
				}
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = this.radio.getPlaylistMode();

			Playlist loadedPlaylist = Radio68226_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.radio.playlist = loadedPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setPlaylistMode(mode);
				Radio68226.setPlaylistOnAudioService(this.radio, this.radio.playlist);

				Radio68226.refreshList(this.radio, this.radio.getListView());

				// If the expanded playlist is the one being played, hand it to the audio service
				if (playlistIsPlaying) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.syncState();
				}
			}
			
			// Runs even when the manager has no current playlist, so the spinner is cleared after
			// any expand broadcast.
			this.radio.hideRefreshProgress();
		} else if ("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.ERROR".equals(action)) {

			String statusName = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on a name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_EXPANDING:
						this.radio.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
