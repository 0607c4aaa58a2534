/*
 * Turns playback broadcasts from the audio service into updates on the radio activity's screen:
 * the play and pause buttons, the seek bar, the elapsed time and the track title. Nothing happens
 * unless isPlaylistActive holds, so broadcasts about another playlist leave this screen alone. The
 * receiver writes the activity's package-visible fields directly, so the activity passed in must
 * not be null.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio63379$AudioServiceReceiver extends BroadcastReceiver {
		final Radio63379 radio;

		public Radio63379$AudioServiceReceiver(Radio63379 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (this.radio.isPlaylistActive()) {
				if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");

					// Enum valueOf throws for a name that matches no PlaybackState and for a
					// missing extra, so senders must always include a valid state name.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
					case Preparing:
						if (this.radio.audioService != null) {
							this.radio.setTrackTitle(this.radio.audioService
									.getNowPlayingText());
						}

						this.radio.updatePlayButtons(true);
						this.radio.resumeProgressTimer();

						if (this.radio.seekBar != null) {
							this.radio.seekBar.setProgress(0);
						}

						this.radio.setTimeText("0:00");
						break;

					case Playing:
						this.radio.updateProgress();

						this.radio.updatePlayButtons(true);
						this.radio.resumeProgressTimer();

						break;

					case Paused:
						this.radio.updatePlayButtons(false);
						this.radio.pauseProgressTimer();

						break;

					// Unlike Paused, Stopped stops the blinking, so the reset 0:00 stays steadily
					// shown.
					case Stopped:
						this.radio.resetSeekBar();
						this.radio.updatePlayButtons(false);
						this.radio.resumeProgressTimer();

						// The title is cleared only when it shows something other than the
						// no-track string.
						if (this.radio.statusText != null
								&& !this.radio.statusText
										.equals(this.radio
												.getString(R.string.no_track))) {
							this.radio.setTrackTitle("");
						}

						break;

					default:
						break;
					}

					// Every state change rebinds the list rows, and the cast requires the adapter
					// to be a BaseAdapter.
					BaseAdapter adapter = (BaseAdapter) this.radio
							.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
					if (this.radio.seekBar != null) {
						int position = intent.getIntExtra(
								"com.galvobex.mderadio.extra.SEEK_POSITION", 0);

						this.radio.seekBar.setProgress(position);
						this.radio.setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.galvobex.mderadio.extra.SEEK_POSITION", 0);
						this.radio.setTimeText(TimeFormatter.format(position));
					}

				} else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");

					// Empty text falls back to the no-track string. When the service is stopped
					// and a real title is shown, the title is blanked instead, as in the Stopped
					// case.
					if (text == null || text.length() == 0) {
						text =  radio.getString(R.string.no_track);
					} else if (this.radio.audioService != null
							&& this.radio.audioService.getPlaybackState() == PlaybackState.Stopped
							&& this.radio.statusText != null
							&& !this.radio.statusText.equals(this.radio
									.getString(R.string.no_track))) {
						text = "";
					}

					this.radio.setTrackTitle(text);
				} else if (!"com.galvobex.mderadio.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
						String text = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");

						if (text != null) {
							this.radio.setTrackTitle(text);
						}
					}
				}
			}
		}
	}
