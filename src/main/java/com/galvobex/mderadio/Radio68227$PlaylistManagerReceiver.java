package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. LOADED and EXPANDED replace the activity's
 * playlist, NOT_LOADED triggers an expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
 * PLAYLIST_SAVED is received, but no branch handles it.
 */
public class Radio68227$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio68227 activity;

	public Radio68227$PlaylistManagerReceiver(Radio68227 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(
			Context context,
			Intent intent) {
		String action;
		
		action = intent.getAction();
		if ("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean playlistActive;
			
			// Evaluated before activity.playlist is replaced, because it compares against the old
			// playlist. && binds tighter than ||, so the test reads: no service, or (service has a
			// playlist and it is a different one).
			if (activity.audioService == null ||
					activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				// No audio service, or the audio service plays another playlist.
				// Don't update it with the new playlist.
				playlistActive = false;
			} else {
				// The audio service has no playlist or plays the old one.
				// It must get the new playlist.
				playlistActive = true;
			}
			
			// Get the loaded playlist and update the list view.
			RepeatMode repeatMode;
			PlaylistMode playlistMode;
			Playlist newPlaylist;
			
			// Repeat mode is reset to OFF on every load, and the playlist mode comes from the
			// activity.
			repeatMode = Radio68227.defaultRepeatMode();
			playlistMode = activity.getPlaylistMode();
			
			newPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				Radio68227.syncServicePlaylist(activity, activity.playlist);
				Radio68227.refreshListView(activity, activity.getListView());
				
				// The freshly loaded playlist is written back through the manager.
				activity.savePlaylist();
				
				if (playlistActive) {
					// Send the playlist to the service.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncState();
				}
				
				// Now check UI state.
				activity.updateNowPlaying();
				if (activity.audioService != null &&
						activity.isPlaylistActive() &&
						activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					Radio68227.startProgressIndicator(activity);
				}
			}
		} else if ("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Failed to load saved playlist.
			// Expand the track resources into a playlist.
			activity.expandPlaylist();
		} else if ("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistActive;
			
			if (activity.audioService == null ||
					activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				// No audio service, or the audio service plays another playlist.
				// Don't update it with the new playlist.
				playlistActive = false;
			} else {
				// The audio service has no playlist or plays the old one.
				// It must get the new playlist.
				playlistActive = true;
			}
			
			// Get the expanded playlist and update the list view.
			RepeatMode repeatMode;
			PlaylistMode playlistMode;
			Playlist newPlaylist;
			
			repeatMode = Radio68227.defaultRepeatMode();
			playlistMode = activity.getPlaylistMode();
			
			newPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio68227.syncServicePlaylist(activity, activity.playlist);
				Radio68227.refreshListView(activity, activity.getListView());
				
				if (playlistActive) {
					// Send the playlist to the service.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncState();
				}
			}

			activity.hideRefreshProgress();
		} else if ("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status;
			
			status = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus playlistStatus;
				
				// valueOf throws IllegalArgumentException for an unknown status string.
				playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					// Failed to expand.
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
