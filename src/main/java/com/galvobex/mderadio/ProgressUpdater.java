/*
 * Copies the audio service's position to the seek bar and the elapsed-time label. While playback
 * continues, it posts radio.progressRunnable again one second later, which keeps the tick going
 * when that field holds this updater. With no seek bar, the label is still updated and the repost
 * goes through timeCurrentView; with no audio service, nothing runs and no tick follows.
 */
package com.galvobex.mderadio;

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
                int position = radio.audioService.getCurrentPosition();
                // A position of -1 still goes to the bar, while the label shows 0:00.
                if(position != -1)
                {
                    radio.seekBar.setProgress(position);
                    Radio68226.showTime(radio, Radio68226.formatTime(position));
                } else
                {
                    radio.seekBar.setProgress(position);
                    Radio68226.showTime(radio, "0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
            } else
            {
                int position = radio.audioService.getCurrentPosition();
                if(position != -1)
                {
                    Radio68226.showTime(radio, Radio68226.formatTime(position));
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
