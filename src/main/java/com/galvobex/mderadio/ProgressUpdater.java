package com.galvobex.mderadio;

/**
 * Updates the seek bar and the current time, and reposts itself every second while playing.
 */
final class ProgressUpdater
    implements Runnable
{

    ProgressUpdater(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void run()
    {
        if(radio.audioService != null)
            if(radio.seekBar != null)
            {
                int i1 = radio.audioService.getCurrentPosition();
                // A position of -1 means none is known, and the time then reads "0:00".
                if(i1 != -1)
                {
                    radio.seekBar.setProgress(i1);
                    Radio68226 radio68226 = radio;
                    String s = Radio68226.formatTime(i1);
                    Radio68226.showTime(radio68226, s);
                } else
                {
                    radio.seekBar.setProgress(i1);
                    Radio68226.showTime(radio, "0:00");
                }
                // It reschedules only while playing. Once paused or stopped, the loop ends until
                // progressRunnable is posted again.
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
            } else
            {
                // With no seek bar, only the time text updates, and the repost goes through
                // timeCurrentView.
                int j = radio.audioService.getCurrentPosition();
                if(j != -1)
                {
                    Radio68226 radio68226_1 = radio;
                    String s1 = Radio68226.formatTime(j);
                    Radio68226.showTime(radio68226_1, s1);
                } else
                {
                    Radio68226.showTime(radio, "0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
            }
    }

    final Radio68226 radio;
}
