/*
 * Turns the audio service's broadcasts into updates of the owning activity's player controls. A
 * broadcast is dropped unless the activity's playlist is the one the service holds
 * (isPlayingPlaylist), so another playlist's state never reaches this screen. STATE_CHANGED is
 * parsed into a PlaybackState that sets the play/pause buttons, the blinking time display, the
 * seek bar and the title, and then the list is redrawn. POSITION_CHANGED moves the seek bar and
 * time text, while NOW_PLAYING_TEXT_CHANGED and ERROR set the title. The activity creates this
 * receiver in onStart and unregisters it in onStop.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Receives and handles messages broadcast by the audio service
public class Radio63382$AudioServiceReceiver extends BroadcastReceiver {
    
    /**
     * Activity whose fields and helpers each branch reads and writes directly; it is set once at
     * construction.
     */
    final Radio63382 activity;
    
    public Radio63382$AudioServiceReceiver(Radio63382 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked before the action is examined: while the service is unbound (audioService null)
        // or holds another playlist, nothing on screen changes.
        boolean playingPlaylist = activity.isPlayingPlaylist();
        if (!playingPlaylist) {
            return;
        }
        if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
            String stateValue = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");
            // A missing or unknown state string gives null, and the broadcast is then ignored,
            // including the list refresh at the end of this branch.
            PlaybackState state = parseState(stateValue);
            if (state == null) {
                return;
            }
            switch (state) {
                // A new track is starting: its title comes from the service, the pause button
                // shows, blinking stops and the position restarts at 0:00.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    // The title is cleared on stop unless it already holds the no-track text, so
                    // that message survives a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    break;
                // Paused shows the play button and makes the time display blink until a later
                // state stops it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startBlinking();
                    break;
                default:
                    break;
            }
            // Redrawn after every parsed state so row views reflect the new state. The adapter is
            // null until a playlist has been shown.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
            // Without a seek bar, only the time text follows the position. A missing extra counts
            // as position 0.
            if (activity.seekBar != null) {
                int position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                int position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                activity.setCurrentTimeText(TimeFormatter.format(position));
            }
        } else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
            // Non-empty text is shown, but it is blanked when the service has stopped and the
            // current title is not the no-track text, matching the Stopped case above. Empty or
            // missing text becomes the no-track string.
            if (text != null && text.length() != 0) {
                if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
            } else {
                text = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(text);
        } else if ("com.galvobex.mderadio.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
            // Only a present message replaces the title; a missing extra leaves the title
            // unchanged.
            String errorMessage = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Maps the enum constant name carried in the extra to a PlaybackState. valueOf is
     * case-sensitive, so "Playing" matches and "PLAYING" returns null, as does a null value.
     */
    private static PlaybackState parseState(String stateValue) {
        if (stateValue == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(stateValue);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
