/*
 * On connect, binds the service and refreshes the now-playing area. It starts the pause blink when
 * this screen's list is paused. It then makes activity and service agree on one playlist and
 * carries out a pending first-track request. The reconcile has three outcomes: an empty service
 * list takes the activity's list, a same-source list replaces the activity's, and any other list
 * is left alone.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to the activity and reconciles the two playlists.
 */
final class Radio63381ServiceConnection implements ServiceConnection {
    final Radio63381 radio;

    Radio63381ServiceConnection(Radio63381 radio) {
        this.radio = radio;
    }

    /**
     * Called on the main thread. The binder must be a ServiceBinder, or the cast throws
     * ClassCastException.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.serviceBound = true;
        // updateNowPlayingUi runs before the reconcile, so it sees the activity's playlist as it
        // was before any swap.
        radio.updateNowPlayingUi();

        // audioService is tested because getService can yield null here. The blink starts only
        // when the service is paused on this screen's list.
        if (radio.audioService != null && radio.isPlaylistPlaying()) {
            if (radio.audioService.getPlaybackState() == PlaybackState.Paused) {
                radio.progressTimer.startBlinking();
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A service with no list or an empty one takes the activity's list.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                // syncState and configure follow each handover, so the service settles on the list
                // it now holds and applies the logging flag.
                radio.audioService.syncState();
                radio.audioService.configure(Radio63381.enableLogging);
            }

            else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                // The service's copy of this station's list wins, and both the activity and its
                // adapter switch to it; another station's list is left as it is.
                radio.playlist = servicePlaylist;
                radio.audioService.syncState();
                radio.audioService.configure(Radio63381.enableLogging);

                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // The flag is acted on only when both a playlist and a service exist; otherwise it
            // stays set for a later bind. This also runs when the service keeps another station's
            // list. Clearing it after playTrack(0) means a rebind does not request track 0 again.
            if (radio.needsListRefresh) {
                radio.playTrack(0);
                radio.needsListRefresh = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only clears the flag. unbindService does not trigger this callback; only a lost service
        // does.
        radio.serviceBound = false;
    }
}
