/*
 * Reacts to broadcasts from the playlist manager service about the activity's playlist. After a
 * load or an expansion, it takes the manager's current playlist, forces repeat off, keeps the
 * activity's playback order, hands the playlist to the audio service and redraws the list. A
 * failed load requests an expansion instead. The refresh spinner is hidden after an expansion and
 * after an expansion error.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63381$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio63381 radio;

    public Radio63381$PlaylistManagerReceiver(Radio63381 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before radio.playlist is replaced, so it compares against the old playlist:
            // sync only when the service has no playlist or already holds this one.
            boolean syncWithService = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null
                            || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            // Repeat is reset to OFF on each load, while the shuffle setting is carried over from
            // the old playlist or from the service.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playbackMode = radio.currentPlaybackOrder();
            // The manager hands the playlist over through a static slot; when that slot is empty,
            // nothing is changed.
            Playlist playlist = Radio63381_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playbackMode);
                // Use this playlist in the audio service.
                radio.syncServicePlaylist(radio.playlist);
                // Update the list.
                radio.refreshList(radio.getListView());

                // Sends a SAVE request so the manager stores the playlist with its new modes.
                radio.savePlaylist();

                if (syncWithService) {
                    // Runs only when the service had no playlist or the same one, as computed
                    // above.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.syncState();
                }

                radio.updateNowPlayingUi();
                if (radio.audioService != null && radio.isPlaylistPlaying()) {
                    PlaybackState playbackState = radio.audioService.getPlaybackState();
                    // A paused service keeps the elapsed time blinking after the reload.
                    if (playbackState == PlaybackState.Paused) {
                        if (radio.progressTimer != null) {
                            radio.progressTimer.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so an expansion from the station's resource arrays is
            // requested.
            radio.expandPlaylist();
        }
        else if ("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean syncWithService = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null
                            || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playbackMode = radio.currentPlaybackOrder();
            Playlist playlist = Radio63381_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playbackMode);
                // Use this playlist in the audio service.
                radio.syncServicePlaylist(radio.playlist);
                // Update the list.
                radio.refreshList(radio.getListView());

                // Unlike the load branch, no save is requested here; expandPlaylist already asks
                // the manager to save after expanding.
                if (syncWithService) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.syncState();
                }
            }
            // Runs even when no playlist came back, so the spinner does not stay up once an
            // expansion ends.
            radio.hideRefreshProgress();
        }
        else if ("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                case ERROR_EXPANDING:
                    radio.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
