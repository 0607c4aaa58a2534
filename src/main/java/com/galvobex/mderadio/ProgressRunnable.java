/*
 * Shows the audio service's playback position on Radio63380. The seek bar is updated when there is
 * one, and the time text is updated in every case. While the service reports playing, it posts
 * itself again one second later, so the chain ends once playback stops.
 */
package com.galvobex.mderadio;

final class ProgressRunnable implements Runnable {
    final Radio63380 radio;

    ProgressRunnable(Radio63380 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 as the time, yet the seek bar is still handed -1.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                }

                else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressRunnable, 1000);
                }
            }

            else {
                int position = radio.audioService.getCurrentPosition();
                if (position != -1) {
                    radio.setTimeText(TimeFormatter.format(position));
                }

                else {
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000);
                }
            }
        }
    }
}
