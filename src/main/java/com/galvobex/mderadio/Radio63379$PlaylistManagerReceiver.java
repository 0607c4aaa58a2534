/*
 * Reacts to the playlist manager service's results for the radio activity. A load or an expansion
 * takes the manager's current playlist, sets repeat to off, keeps the activity's playlist mode,
 * syncs the playlist with the audio service and refreshes the list. A failed load starts an
 * expansion instead. Expansion results and ERROR_EXPANDING errors hide the refresh progress.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63379$PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio63379 radio;

		public Radio63379$PlaylistManagerReceiver(Radio63379 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares against
				// the old playlist: it is true when the service has no playlist or already holds
				// this one.
				boolean playAfterLoad = this.radio.audioService != null
						&& (this.radio.audioService.getPlaylist() == null || this.radio.audioService
								.getPlaylist().isSamePlaylist(this.radio.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = this.radio
						.getPlaylistMode();

				Playlist loadedPlaylist = Radio63379_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					this.radio.playlist = loadedPlaylist;
					this.radio.playlist.setRepeatMode(repeatMode);
					this.radio.playlist.setPlaylistMode(playlistMode);
					this.radio.syncPlaylist(this.radio.playlist);

					this.radio.refreshList(this.radio.getListView());
					// Only loads save here; the expansion request already asks the manager to save
					// after expanding.
					this.radio.savePlaylist();

					if (playAfterLoad) {
						this.radio.audioService.setPlaylist(this.radio
								.playlist);
						this.radio.audioService.syncState();
					}

					this.radio.updateProgress();

					// updateProgress does not start blinking, so a paused active playlist gets its
					// blinking time started again here.
					if (this.radio.audioService != null &&
							this.radio.isPlaylistActive() &&
							this.radio.audioService.getPlaybackState() == PlaybackState.Paused) {
						this.radio.pauseProgressTimer();
					}
				}
			}
			else if ("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing was loaded, a fresh playlist is built and expanded, and refresh
				// progress is shown.
				this.radio.expandPlaylist();

			}
			else if ("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playAfterLoad = this.radio.audioService != null &&
						(this.radio.audioService.getPlaylist() == null || this.radio.audioService
								.getPlaylist().isSamePlaylist(this.radio.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = this.radio.getPlaylistMode();

				Playlist expandedPlaylist = Radio63379_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					this.radio.playlist = expandedPlaylist;
					this.radio.playlist.setRepeatMode(repeatMode);
					this.radio.playlist.setPlaylistMode(playlistMode);
					this.radio.syncPlaylist(this.radio.playlist);
					this.radio.refreshList(this.radio.getListView());

					if (playAfterLoad) {
						this.radio.audioService.setPlaylist(this.radio.playlist);
						this.radio.audioService.syncState();
					}
				}

				// Progress is hidden even when the manager has no current playlist.
				this.radio.hideRefreshProgress();
			}
			else if (!"com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra(
						"com.galvobex.mderadio.PlaylistManager.extra.STATUS");

				if (statusCode != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING gets a
					// response.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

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
