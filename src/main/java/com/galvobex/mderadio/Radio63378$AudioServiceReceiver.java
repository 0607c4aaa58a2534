/*
 * Turns playback broadcasts from the audio service into changes on the radio activity's screen:
 * seek bar, elapsed time, track title, play/pause buttons and the blinking time display. Nothing
 * happens unless the service is playing the same playlist the activity shows, so broadcasts about
 * another playlist leave this screen alone. Each state change ends by telling the list adapter to
 * redraw. The receiver only calls activity methods and fields, so the activity must outlive its
 * registration, which runs from onStart to onStop.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio63378$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor; every branch reads and updates UI state through this activity.
	 */
	final Radio63378 radio;
	
    public Radio63378$AudioServiceReceiver(Radio63378 radio) {
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Guards all actions: a service idle or playing a different playlist makes the whole
        // broadcast a no-op.
        if (radio.isServicePlayingPlaylist()) {
        	if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
        		// Enum.valueOf needs the extra to hold the exact constant name; a missing extra
        		// throws NullPointerException and an unknown name throws IllegalArgumentException.
        		PlaybackState state = PlaybackState.valueOf(
        			intent.getStringExtra("com.galvobex.mderadio.extra.STATE"));
               	
                switch (state) {
                case Stopped:
                	radio.resetSeekBar();
    				radio.updatePlayPauseButtons(false);
    				radio.stopProgressBlink();
   					// Blanks the title on stop, but leaves it alone when it already shows the
   					// no_track string, so that message survives a stop.
   					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
   						radio.setTrackTitle("");
   					}
               		break;
                case Paused:
               		radio.updatePlayPauseButtons(false);
               		// While paused the time text blinks; Playing and Preparing both stop the
               		// blink.
               		radio.startProgressBlink();
                   	break;
                case Playing:
               		// Refreshing first lets the UI read the service's position and restart the
               		// progress updater before the buttons are set.
               		radio.refreshPlaybackUi();
               		radio.updatePlayPauseButtons(true);
               		radio.stopProgressBlink();
                   	break;
                case Preparing:
                	if (radio.audioService != null) {
                		radio.setTrackTitle(radio.audioService.getNowPlayingText());
                	}
               		// Buttons show the playing layout during preparation, so the user can pause
               		// before sound starts, and the bar and time restart from zero.
               		radio.updatePlayPauseButtons(true);
               		radio.stopProgressBlink();
               		if (radio.seekBar != null) {
               			radio.seekBar.setProgress(0);
               		}
               		radio.setTimeText("0:00");
               		break;
                default:
                	break;
                }
               	// Runs for every state, including the default, so list rows redraw to match the
               	// new state.
               	BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }

        	} else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
        		if (radio.seekBar != null) {
        			// A missing extra counts as position 0; the time text is updated even when no
        			// seek bar is cached.
        			int seekPosition = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
        			radio.seekBar.setProgress(seekPosition);
        			radio.setTimeText(TimeFormatter.format(seekPosition));
        		} else {
        			int seekPosition = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
        			radio.setTimeText(TimeFormatter.format(seekPosition));
        		}
           	} else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		       	String artistName = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
		       	// Empty or missing text falls back to no_track. Otherwise, when the service is
		       	// stopped and the title shows anything but no_track, the title is blanked instead.
		       	// For example, a stopped service sending "Artist - Song" while the title reads
		       	// "Old Song" leaves the title empty.
		       	if (artistName == null || artistName.length() == 0) {
		       		artistName = radio.getString(R.string.no_track);
		       	} else if (radio.audioService != null 
		       			&& radio.audioService.getPlaybackState() == PlaybackState.Stopped
		       			&& radio.statusText != null
		       			&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
		       		artistName = "";
		       	}
		       	radio.setTrackTitle(artistName);
           	} else if ("com.galvobex.mderadio.broadcast.TRACK_CHANGED".equals(action)) {
           		// Nothing to do for a track change.
        	} else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
            	// A null message leaves the current title unchanged.
            	if (errorMessage != null) {
            		radio.setTrackTitle(errorMessage);
            	}
        	}
        }
	}
}
