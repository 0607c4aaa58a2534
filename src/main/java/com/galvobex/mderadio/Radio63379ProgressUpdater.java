/*
 * Shows the player's position in the seek bar and time text. While the player is playing, it
 * reposts the activity's progressRunnable after 1000 ms. Pausing or stopping ends the loop until
 * something posts it again. It does nothing until a player is bound.
 */
package com.galvobex.mderadio;

final class Radio63379ProgressUpdater implements Runnable {
    final Radio63379 activity;

    Radio63379ProgressUpdater(Radio63379 radio) {
        this.activity = radio;
    }

    // Shows the playback position and reschedules itself every second while playing
    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getCurrentPosition();
                // -1 stands for an unknown position: the bar receives -1, which ProgressBar clamps
                // to its minimum, and the text falls back to 0:00.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeText("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                }
            } else {
                // With no seek bar the position only reaches the text, and timeView carries the
                // delayed repost.
                int position = this.activity.audioService.getCurrentPosition();
                if (position != -1) {
                    this.activity.setTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.setTimeText("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.timeView.postDelayed(this.activity.progressRunnable, 1000);
                }
            }
        }
    }
}
