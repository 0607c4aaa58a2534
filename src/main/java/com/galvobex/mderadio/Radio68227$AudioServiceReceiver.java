/*
 * Turns broadcasts from the audio service into UI updates on the radio activity, but only while
 * the activity's playlist is the one the service holds. State changes set the title, the
 * play/pause buttons, the paused blinking and the seek bar, and then refresh the list adapter so
 * rows redraw. Position changes update the seek bar and the elapsed time. Now-playing text and
 * error broadcasts replace the track title. The activity's private UI is reached through its
 * static apply, start and stop helpers.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio68227$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views and fields every branch updates; it is fixed at construction.
	 */
	final Radio68227 activity;
	
	public Radio68227$AudioServiceReceiver(Radio68227 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(
			Context context,
			Intent intent) {
		String action;
		
		action = intent.getAction();
		// Broadcasts arriving while another playlist is in the service are ignored entirely, so
		// that player's progress never lands in this activity's views.
		if (activity.isPlaylistActive()) {
			if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
				// State changed.
				String state;
				
				state = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");
				// The STATE extra must hold the exact name of a PlaybackState constant. valueOf
				// throws when it does not, and also when the extra is absent.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
					// Update the UI.
					if (activity.audioService != null) {
						Radio68227.applyTrackTitle(activity, activity.audioService.getNowPlayingText());
					}
					Radio68227.applyPlayPauseButtons(activity, true);
					// Preparing stops the paused blinking and resets the seek bar and the elapsed
					// time to zero for the track about to start.
					Radio68227.stopProgressIndicator(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					Radio68227.applyCurrentTime(activity, "0:00");
					break;
					
				case Stopped:
					Radio68227.resetSeekBar(activity);
					Radio68227.applyPlayPauseButtons(activity, false);
					Radio68227.stopProgressIndicator(activity);
					
					// A real title is blanked, but the no-track placeholder is left in place.
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Clear the track title.
						Radio68227.applyTrackTitle(activity, "");
					}
					break;
					
				case Playing:
					activity.updateNowPlaying();
					Radio68227.applyPlayPauseButtons(activity, true);
					Radio68227.stopProgressIndicator(activity);
					break;
					
				case Paused:
					Radio68227.applyPlayPauseButtons(activity, false);
					// Paused is the only state that starts the blinking indicator; Preparing,
					// Stopped and Playing all stop it.
					Radio68227.startProgressIndicator(activity);
					break;
					
				default:
					break;
				}
				
				// Update the PlaylistAdapter.
				BaseAdapter list;
				
				// Notified after every state broadcast, whichever case ran, so rows that show
				// playback state redraw.
				list = (BaseAdapter) activity.getListAdapter();
				if (list != null) {
					list.notifyDataSetChanged();
				}
			} else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed.
		        if (activity.seekBar != null) {
		        	int position;
		        	
			        // The position defaults to 0 when the extra is absent. It is used both as seek
			        // bar progress and, once formatted, as the elapsed-time text.
			        position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
			        activity.seekBar.setProgress(position);
			        Radio68227.applyCurrentTime(activity, Radio68227.formatTime(position));
		        } else {
		        	int position;
		        	
			        // Without a seek bar, only the elapsed time text changes.
			        position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
			        Radio68227.applyCurrentTime(activity, Radio68227.formatTime(position));
		        }
			} else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed.
				String text;
				
				text = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track placeholder.
				if (text == null ||
						text.length() == 0) {
					// No description.
					text = activity.getString(R.string.no_track);
				} else {
					// Non-empty text is still blanked when the service is stopped and the title
					// shows something other than the placeholder, which matches the Stopped branch
					// above.
					if (activity.audioService != null &&
							activity.audioService.getPlaybackState() == PlaybackState.Stopped &&
							activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						// The service is stopped. Clear the track title.
						text = "";
					}
				}

				Radio68227.applyTrackTitle(activity, text);
	        } else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
	        	// Error.
	        	String message;
	        	
	        	message = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
	        	// A missing message leaves the current title untouched.
	        	if (message != null) {
	        		Radio68227.applyTrackTitle(activity, message);
	        	}
	        }
		}
	}
}
