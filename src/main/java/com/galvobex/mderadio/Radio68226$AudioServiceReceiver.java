/*
 * Turns the audio service's broadcasts into updates of the radio activity's player controls by
 * calling the activity's static helpers and fields directly. The activity builds it with itself,
 * registers it in onStart for state, position, now-playing text, track and error actions, and
 * unregisters it in onStop. A broadcast is dropped unless the activity's playlist is the one the
 * service plays. A state change sets the play and pause buttons, the blinking time label and the
 * seek bar, then redraws the list so rows can show the new state. Position, text and error
 * broadcasts update the time label or the title.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio68226$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio68226 radio;

	public Radio68226$AudioServiceReceiver(Radio68226 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		// Checked before any action is handled, so a broadcast about another playlist never
		// touches this screen; it also returns while the activity has no service or no playlist.
		if (!this.radio.isPlayingThisPlaylist()) {
			return;
		}
		
		if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");
			// valueOf throws if the extra is missing or is not the exact name of a PlaybackState
			// constant.
			PlaybackState state = PlaybackState.valueOf(stateName);
			switch (state) {
				case Preparing: {
					if (this.radio.audioService != null) {
						Radio68226.showTrackTitle(this.radio, this.radio.audioService.getNowPlayingText());
					}
					Radio68226.showPlaying(this.radio, true);
					Radio68226.stopBlinking(this.radio);
					if (this.radio.seekBar != null) {
						this.radio.seekBar.setProgress(0);
					}
					Radio68226.showTime(this.radio, "0:00");
					break;
				}
				case Stopped: {
					Radio68226.resetProgress(this.radio);
					Radio68226.showPlaying(this.radio, false);
					Radio68226.stopBlinking(this.radio);
					// The title is blanked only when it does not already show the no-track text,
					// so that message stays after a stop.
					if (this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
						Radio68226.showTrackTitle(this.radio, "");
					}
					break;
				}
				case Playing: {
					this.radio.updateNowPlaying();
					Radio68226.showPlaying(this.radio, true);
					Radio68226.stopBlinking(this.radio);
					break;
				}
				case Paused: {
					Radio68226.showPlaying(this.radio, false);
					Radio68226.startBlinking(this.radio);
					break;
				}
				default:
					break;
			}

			// Show playing and paused state in the playlist
			BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {

			if (this.radio.seekBar != null) {
				int seekPos = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
				this.radio.seekBar.setProgress(seekPos);
				Radio68226.showTime(this.radio, Radio68226.formatTime(seekPos));
			} else {
				int seekPos = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
				Radio68226.showTime(this.radio, Radio68226.formatTime(seekPos));
			}
			
		} else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			// Display the currently playing text
			String text = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
			// A missing or empty text becomes the no-track message; otherwise, while the service
			// is stopped, the title is blanked unless it already shows that message, as in the
			// Stopped case above.
			if (text == null || text.length() == 0) {
				text = this.radio.getString(R.string.no_track);
			} else if (this.radio.audioService != null && this.radio.audioService.getPlaybackState() == PlaybackState.Stopped && this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
				text = "";
			}
			Radio68226.showTrackTitle(this.radio, text);

		} else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
			
			String message = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
			if (message != null) {
				Radio68226.showTrackTitle(this.radio, message);
			}
		}
	}
}
