/*
 * Binds Radio63378 to AudioService and reconciles their playlists when the binding comes up.
 * onServiceConnected stores the service and the connected flag on the activity and refreshes its
 * controls. It then gives the service the activity's playlist, swaps in the service's matching
 * one, or leaves both alone, with syncState and configure after each handover, and a pending
 * needsPlaylistSync then plays the first track.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio63378's connection to AudioService: on connecting it shows the player's state and hands
 * the service this screen's playlist, or adopts the service's copy of it.
 */
final class AudioConnection implements ServiceConnection {
    final Radio63378 activity;

    AudioConnection(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Works only with the in-process ServiceBinder, whose getService result is cast straight
        // to AudioService.
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.refreshPlaybackUi();
        // startProgressBlink is called only when the service is paused and
        // isServicePlayingPlaylist accepts it.
        if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.activity.startProgressBlink();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service has no playlist yet: hand it ours
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncState();
                this.activity.audioService.configure(Radio63378.enableLogging);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // Take over the service's copy of the playlist, in the list too
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncState();
                this.activity.audioService.configure(Radio63378.enableLogging);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    // The adapter is switched too, so the list shows the same object the service
                    // changes.
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Another station's playlist in the service is left as it is.
            if (this.activity.needsPlaylistSync) {
                // Runs after the playlists are reconciled, so track 0 belongs to whichever
                // playlist the activity now holds; the flag is cleared so a reconnect doesn't
                // restart it.
                this.activity.playTrack(0);
                this.activity.needsPlaylistSync = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService stays set.
        this.activity.serviceConnected = false;
    }
}
