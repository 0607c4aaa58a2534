/*
 * Handles the audio service binding for Radio63380: stores the service, refreshes the now-playing
 * display, and restarts the time blinking when this list is paused. It then reconciles the two
 * lists. A missing or empty service list receives the activity's list, and a matching one replaces
 * the activity's list and its adapter's. A different list is left in place. Whenever a playlist
 * and a service both exist, a pending startup request then plays track 0.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {
    final Radio63380 radio;

    RadioServiceConnection(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.connected = true;
        radio.updateNowPlaying();

        if (radio.audioService != null && radio.isPlayingPlaylist()) {
            if (radio.audioService.getPlaybackState() == PlaybackState.Paused) {
                radio.progressController.startBlinking();
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // The service is given the activity's list before syncState and configure(true) run,
            // so both work on that list.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.syncState();
                radio.audioService.configure(true);
            }

            else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                // When it holds this station's list, the service's copy wins, and both the
                // activity and its adapter switch to it; another station's list is left alone.
                radio.playlist = servicePlaylist;
                radio.audioService.syncState();
                radio.audioService.configure(true);

                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Checked only when a playlist and a service both exist; otherwise the flag stays set
            // for a later connection.
            if (radio.startupPending) {
                radio.playTrack(0);
                radio.startupPending = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.connected = false;
    }
}
