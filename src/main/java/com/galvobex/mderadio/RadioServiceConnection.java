package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to the activity and reconciles the two playlists.
 */
final class RadioServiceConnection implements ServiceConnection {
    final Radio63380 radio;

    RadioServiceConnection(Radio63380 radio) {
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
        Radio63380.access$3700();
        radio.updateProgress();

        if (radio.audioService != null && radio.isPlaylistActive()) {
            if (radio.audioService.getState() == PlaybackState.Paused) {
                Radio63380.access$6300(radio);
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist binding = radio.audioService.getPlaylist();
            // A service with no list or an empty one takes the activity's list.
            if (binding == null || binding.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.update();
                radio.audioService.configure(Radio63380.access$4400());
            }

            else if (radio.playlist.differsFrom(binding)) {
                // Otherwise the service's list wins, and both the activity and its adapter switch
                // to it.
                radio.playlist = binding;
                radio.audioService.update();
                radio.audioService.configure(Radio63380.access$4400());

                Radio63380.access$4400();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(binding);
                }
            }

            Radio63380.access$4400();
            if (radio.firstLoad) {
                Radio63380.access$6900(radio);
                Radio63380.access$7000(radio);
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
