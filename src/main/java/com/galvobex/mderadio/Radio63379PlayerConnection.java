package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63379PlayerConnection implements ServiceConnection {
    final Radio63379 activity;

    Radio63379PlayerConnection(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        // The bound flag is set before the playlist handover below.
        this.activity.serviceBound = true;
        this.activity.updateProgress();
        if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.activity.pauseProgressTimer();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A null and an empty service playlist are handled alike: ours replaces it.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service has no playlist yet: hand it ours
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncState();
                this.activity.audioService.configure(Radio63379.enableLogging);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // Take over the service's copy of the playlist
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncState();
                this.activity.audioService.configure(Radio63379.enableLogging);
                // The adapter is repointed as well, otherwise the list would keep drawing the old
                // playlist object instead of the service's copy.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // Reached in every case, including a service playlist that differs from ours, which is
            // left untouched and is not configured.
            // The first-load steps run only when both the playlist and the service are present.
            if (this.activity.firstLoad) {
                this.activity.playTrack(0);
                this.activity.firstLoad = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService stays set, so callers must check serviceBound rather
        // than null.
        this.activity.serviceBound = false;
    }
}
