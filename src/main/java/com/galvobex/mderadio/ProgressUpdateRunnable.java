package com.galvobex.mderadio;

final class ProgressUpdateRunnable implements Runnable {
  final Radio63382 radio;

  ProgressUpdateRunnable(Radio63382 r) {
    radio = r;
  }

  @Override
  public final void run() {
	    if (radio.audioService != null) {
      if (radio.progressBar != null) {
        int progress = radio.audioService.getProgress();
        // A progress of -1 shows "0:00" instead of a formatted time.
        if (progress != -1) {
          radio.progressBar.setProgress(progress);
          Radio63382.access$5600(radio, Radio63382.access$2800(progress));
        }
        else {
          radio.progressBar.setProgress(progress);
          Radio63382.access$5600(radio, "0:00");
        }
        // Reposts itself every 1000 ms only while playing. The loop ends on pause or stop and must
        // be posted again to restart.
        if (radio.audioService.isPlaying()) {
          radio.progressBar.postDelayed(radio.progressUpdater, 1000L);
        }
      }
      else {
        // Without a progress bar, the elapsed time view serves as the handler for reposting.
        Radio63382.access$3700();
        int progress = radio.audioService.getProgress();
        if (progress != -1) {
          Radio63382.access$5600(radio, Radio63382.access$2800(progress));
        }
        else {
          Radio63382.access$5600(radio, "0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.elapsedTimeView.postDelayed(radio.progressUpdater, 1000L);
        }
      }
    }
  }
}
