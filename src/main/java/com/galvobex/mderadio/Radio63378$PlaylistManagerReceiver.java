/*
 * Handles the playlist manager's result broadcasts for the radio activity. The playlist itself is
 * not in the intent; it comes from the manager's static getCurrentPlaylist. A loaded or expanded
 * playlist replaces the activity's playlist and is given repeat OFF and the activity's current
 * playlist mode. It is then merged into the audio service and shown in the list. A not-loaded
 * result starts an expansion from resources, and an expansion error hides the refresh spinner.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63378$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio63378 radio;
	
    public Radio63378$PlaylistManagerReceiver(Radio63378 radio) {
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before radio.playlist is replaced: true when the service has no playlist or
        	// is holding the old activity playlist, which means the service should take the new
        	// one afterwards.
        	boolean needsSync = radio.audioService != null && (radio.audioService.getPlaylist() == null || 
        			(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))); 
        	
			// Repeat is reset to OFF on each load, while the playlist mode is carried over from
			// the existing playlist or service.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			// Read from the manager's static slot; a null result leaves the activity's playlist
			// and list untouched.
			Playlist loadedPlaylist = Radio63378_PlaylistManager.getCurrentPlaylist();

			if (loadedPlaylist != null) { 
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				// Merging first keeps the service's current track index before the list is redrawn
				// against the new playlist.
				radio.syncServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView()); 
				// Only the loaded branch saves here; the expanded branch does not, because
				// expandPlaylist asks the manager to save after expanding.
				radio.savePlaylist();
				
				// When the service had no playlist or held the old one, it is given the new
				// playlist and resynced.
				if (needsSync) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.syncState();
				}

				radio.refreshPlaybackUi();
				// A paused service playing this playlist gets its blinking time display back after
				// the reload.
				if (radio.audioService != null && radio.isServicePlayingPlaylist()) {
					if (radio.audioService.getPlaybackState() == PlaybackState.Paused) {
						radio.startProgressBlink();
					}
				}
			}
        } else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// No stored playlist could be used, so the activity rebuilds one by expansion, which
        	// answers later with PLAYLIST_EXPANDED or ERROR.
        	radio.expandPlaylist();
        } else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	boolean needsSync = radio.audioService != null && (radio.audioService.getPlaylist() == null || 
        			(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))); 
        	
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist expandedPlaylist = Radio63378_PlaylistManager.getCurrentPlaylist();

			if (expandedPlaylist != null) { 
				radio.playlist = expandedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.syncServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView()); 
				
				if (needsSync) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.syncState();
				}
			} 
			
			// Runs whether or not an expanded playlist came back, so the spinner never stays up
			// after an expansion result.
			radio.hideRefreshProgress(); 
        } else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// Nothing to do once the playlist is saved.
        } else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String statusString = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
        	
        	if (statusString != null) {
        		// Enum.valueOf throws IllegalArgumentException for a status name that is not a
        		// PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
