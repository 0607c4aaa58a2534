/*
 * Installs the playlist that the playlist manager service has loaded or expanded, both in the
 * activity and, when the service holds no playlist or the same one, in the audio service. A
 * PLAYLIST_NOT_LOADED reply starts an expansion, whose PLAYLIST_EXPANDED reply repeats the install
 * and hides the refresh progress. The playlist is not carried in the intent: it is read from
 * Radio63382_PlaylistManager.getCurrentPlaylist(), the static slot the activity also fills before
 * a save or an expansion.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63382$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio63382 activity;
    
    public Radio63382$PlaylistManagerReceiver(Radio63382 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service is bound and either holds no playlist or holds one that
            // isSamePlaylist with the activity's current one. It is computed before
            // activity.playlist is replaced. Example: the service is on a different playlist, so
            // the result is false and that playback is left alone.
            boolean playing = activity.audioService != null
                    && !(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Repeat resets to OFF on every load. Shuffle or sequential carries over, because
            // getPlaylistMode still reads the old playlist at this point.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loaded = Radio63382_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                // Replaced before syncServicePlaylist, so the service's playlist is compared with
                // the new object.
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                // Writes the loaded playlist back to FILENAME through the manager. The expanded
                // branch skips this because expandPlaylist already asks the manager to save after
                // expanding.
                activity.savePlaylist();
                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncState();
                }
                activity.updatePlaybackUi();
                // Restarts the blink when the service sits paused on this playlist, since
                // updatePlaybackUi only sets the buttons and the time text.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.startBlinking();
                }
            }
        } else if ("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = activity.audioService != null
                    && !(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expanded = Radio63382_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncState();
                }
            }
            // Progress is hidden whether or not an expanded playlist came back.
            activity.hideProgress();
        } else if ("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The extra holds a PlaylistStatus name. An unknown name ends handling. Of the
            // statuses, only ERROR_EXPANDING does anything: it clears the progress that
            // expandPlaylist started.
            String statusValue = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
                PlaylistStatus status;
                try {
                    status = PlaylistStatus.valueOf(statusValue);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
