package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to the activity and reconciles the two playlists.
 */
final class RadioServiceConnectionAlt implements ServiceConnection {
    final Radio63381 radio;

    RadioServiceConnectionAlt(Radio63381 radio) {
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
        Radio63381.access$3700();
        radio.updateNowPlayingUi();

        if (radio.audioService != null && radio.isPlaylistPlaying()) {
            if (radio.audioService.getState() == PlaybackState.Paused) {
                Radio63381.access$6300(radio);
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist binding = radio.audioService.getPlaylist();
            // A service with no list or an empty one takes the activity's list.
            if (binding == null || binding.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.update();
                radio.audioService.configure(Radio63381.access$4400());
            }

            else if (radio.playlist.differsFrom(binding)) {
                // Otherwise the service's list wins, and both the activity and its adapter switch
                // to it.
                radio.playlist = binding;
                radio.audioService.update();
                radio.audioService.configure(Radio63381.access$4400());

                Radio63381.access$4400();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(binding);
                }
            }

            Radio63381.access$4400();
            if (radio.needsListRefresh) {
                Radio63381.access$6900(radio);
                Radio63381.access$7000(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only clears the flag. unbindService does not trigger this callback; only a lost service
        // does.
        radio.serviceBound = false;
    }
}
