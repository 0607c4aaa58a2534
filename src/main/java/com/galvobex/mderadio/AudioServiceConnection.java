/*
 * Takes the bound service from the binder, marks the activity bound and refreshes its playback UI,
 * then reconciles playlists when the activity has one: a matching non-empty service playlist
 * replaces the activity's instance and feeds the list adapter, while an empty or absent one is
 * replaced by the activity's. Disconnect only clears the bound flag and leaves audioService set.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Audio Service connection
final class AudioServiceConnection implements ServiceConnection {
  final Radio63382 radio;

  AudioServiceConnection(final Radio63382 r) {
    radio = r;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // The cast requires the binder to be a ServiceBinder; any other binder throws
    // ClassCastException.
    radio.audioService = (AudioService) ((ServiceBinder) service).getService();
    radio.serviceBound = true;
    radio.updatePlaybackUi();

    if ((radio.audioService != null) && (radio.isPlayingPlaylist()) &&
        (radio.audioService.getPlaybackState() == PlaybackState.Paused)) {
      radio.startBlinking();
    }

    if ((radio.playlist != null) && (radio.audioService != null)) {
      Playlist playlist = radio.audioService.getPlaylist();

      // the audio service already holds a non-empty playlist
      if ((playlist != null) && (playlist.size() != 0)) {
        // A non-empty but different service playlist is left alone, yet firstLoad below still
        // plays track 0.
        if (radio.playlist.isSamePlaylist(playlist)) {
          radio.playlist = playlist;
          radio.audioService.syncState();
          radio.audioService.configure(Radio63382.enableLogging);

          // get list adapter
          PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(playlist);
          }
        }
      }
      // otherwise hand the current playlist of the UI to the audio service
      else {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.syncState();
        radio.audioService.configure(Radio63382.enableLogging);
      }

      if (radio.firstLoad) {
        radio.playTrack(0);
        radio.firstLoad = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    radio.serviceBound = false;
  }
}
