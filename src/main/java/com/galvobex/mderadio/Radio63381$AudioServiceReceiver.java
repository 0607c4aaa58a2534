/*
 * Turns playback broadcasts from the audio service into changes on the activity's screen: play and
 * pause buttons, elapsed time, seek bar, title and list rows. The activity passes itself in. Each
 * broadcast is dropped unless the service holds the activity's playlist, and otherwise the action
 * string picks a branch. Views the activity has not looked up yet are either skipped or fetched
 * when needed.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio63381$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose fields and methods every branch reads and writes; set once by the
     * constructor.
     */
    final Radio63381 radio;

    public Radio63381$AudioServiceReceiver(Radio63381 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Ignore if we aren't actually playing this playlist.
        if (!radio.isPlaylistPlaying()) {
            return;
        }

        if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");
            // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws
            // for any other text, including null.
            switch (PlaybackState.valueOf(stateText)) {
            case Preparing:
                // Preparing a new track: show its title, show the pause button, stop any pause
                // blinking so the time stays visible, and reset progress to the start.
                if (radio.audioService != null) {
                    radio.setTrackTitle(radio.audioService.getNowPlayingText());
                }
                radio.updatePlayPauseButtons(true);
                if (radio.progressTimer != null && radio.timeCurrentView != null) {
                    radio.progressTimer.stopBlinking();
                    radio.timeCurrentView.setVisibility(View.VISIBLE);
                }
                if (radio.seekBar != null) {
                    radio.seekBar.setProgress(0);
                }
                radio.setElapsedText("0:00");
                break;
            case Stopped:
                // The seek bar reference is cleared when the activity stops, so it is looked up
                // again here.
                if (radio.seekBar == null) {
                    radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                }
                if (radio.seekBar != null) {
                    radio.seekBar.setProgress(0);
                }
                radio.setElapsedText("0:00");
                radio.updatePlayPauseButtons(false);
                if (radio.progressTimer != null && radio.timeCurrentView != null) {
                    radio.progressTimer.stopBlinking();
                    radio.timeCurrentView.setVisibility(View.VISIBLE);
                }
                // A title equal to no_track, or no title at all, is left alone; any other title is
                // cleared because nothing is playing.
                if (radio.statusText == null || radio.statusText.equals(radio.getString(R.string.no_track))) {
                    break;
                }
                radio.setTrackTitle("");
                break;
            case Playing:
                radio.updateNowPlayingUi();
                radio.updatePlayPauseButtons(true);
                if (radio.progressTimer != null && radio.timeCurrentView != null) {
                    radio.progressTimer.stopBlinking();
                    radio.timeCurrentView.setVisibility(View.VISIBLE);
                }
                break;
            case Paused:
                // Paused shows the play button and blinks the elapsed time; the other states call
                // stopBlinking.
                radio.updatePlayPauseButtons(false);
                if (radio.progressTimer != null) {
                    radio.progressTimer.startBlinking();
                }
                break;
            default:
                break;
            }

            // Every state change redraws the list so the rows can reflect the new state.
            BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
            // SEEK_POSITION defaults to 0 when absent; the elapsed text is updated even when there
            // is no seek bar.
            if (radio.seekBar != null) {
                int seekPosition = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                radio.seekBar.setProgress(seekPosition);
                radio.setElapsedText(TimeFormatter.format(seekPosition));
            }
            else {
                int seekPosition = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                radio.setElapsedText(TimeFormatter.format(seekPosition));
            }
        }
        else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
            // A null or empty text falls back to the no_track string.
            if (text == null || text.length() == 0) {
                text = radio.getString(R.string.no_track);
            }
            else {
                if (radio.audioService != null) {
                    PlaybackState playbackState = radio.audioService.getPlaybackState();
                    // While stopped, a real title is blanked rather than replaced, the same rule
                    // as in the Stopped branch above.
                    if (playbackState == PlaybackState.Stopped) {
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
            }
            radio.setTrackTitle(text);
        }
        else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
            // An ERROR broadcast without a message leaves the title unchanged.
            if (error != null) {
                radio.setTrackTitle(error);
            }
        }
    }
}
