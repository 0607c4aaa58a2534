/*
 * On connect, stores the service, refreshes the now-playing display and resumes the pause blink
 * when this screen's list is paused. It then reconciles the activity and service playlists and, on
 * first load, calls playFirstTrack and clearFirstLoad. These steps run only on connect; disconnect
 * drops just the bound flag.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio68226 to the audio service. It either hands over the activity's playlist or adopts
 * the service's own when both come from the same source.
 */
final class Radio68226ServiceConnection
    implements ServiceConnection
{

    Radio68226ServiceConnection(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder holding an AudioService, or these casts throw.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // The paused check requires this screen's playlist, so a service paused on another list
        // does not blink here.
        if(radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused)
            Radio68226.startBlinking(radio);
        // audioService is tested again because getService may have yielded null. Without a
        // playlist nothing is reconciled and firstLoad stays set.
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A non-empty service playlist is adopted only when it has the same source, so its
            // state wins. A different source leaves both playlists as they are.
            if(playlist != null && playlist.size() != 0)
            {
                if(radio.playlist.isSamePlaylist(playlist))
                {
                    radio.playlist = playlist;
                    // syncState and configure run in both branches, so the service applies its
                    // state and the logging flag to whichever list it keeps.
                    radio.audioService.syncState();
                    radio.audioService.configure(Radio68226.enableLogging);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                // The service has no playlist or an empty one, so it receives the activity's.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.syncState();
                radio.audioService.configure(Radio68226.enableLogging);
            }
            // Selection is restored only after both playlists are in step.
            if(radio.firstLoad)
            {
                // This runs in every case, including when the service keeps a different source's
                // list. clearFirstLoad follows, so a later rebind does not replay the first track.
                Radio68226.playFirstTrack(radio);
                Radio68226.clearFirstLoad(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag drops; audioService still holds its last reference.
        radio.serviceBound = false;
    }

    final Radio68226 radio;
}
