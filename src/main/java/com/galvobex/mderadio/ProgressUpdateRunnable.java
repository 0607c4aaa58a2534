/*
 * Copies the service's playback position to the seek bar and current-time text, and reposts
 * radio.progressRunnable after 1000 ms only while the service reports playing, so the refresh
 * stops once playback ends. Without a seek bar it updates only the text and posts on
 * currentTimeView.
 */
package com.galvobex.mderadio;

final class ProgressUpdateRunnable implements Runnable {
  final Radio63382 radio;

  ProgressUpdateRunnable(Radio63382 r) {
    radio = r;
  }

  @Override
  public final void run() {
	    if (radio.audioService != null) {
      if (radio.seekBar != null) {
        int progress = radio.audioService.getCurrentPosition();
        // A position of -1 still goes to the seek bar as is; only the text falls back to 0:00.
        if (progress != -1) {
          radio.seekBar.setProgress(progress);
          radio.setCurrentTimeText(TimeFormatter.format(progress));
        }
        else {
          radio.seekBar.setProgress(progress);
          radio.setCurrentTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
        }
      }
      else {
        int progress = radio.audioService.getCurrentPosition();
        if (progress != -1) {
          radio.setCurrentTimeText(TimeFormatter.format(progress));
        }
        else {
          radio.setCurrentTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.currentTimeView.postDelayed(radio.progressRunnable, 1000L);
        }
      }
    }
  }
}
