/*
 * Updates the seek bar and the current-time label from the audio service each time it runs, and
 * while playing reposts radio.seekUpdater after 1000 ms to keep ticking. If the seek bar is null,
 * only the label is updated and timeCurrentView carries the repost; if the audio service is null,
 * nothing happens and the tick stops.
 */
package com.galvobex.mderadio;

final class Radio68227ProgressUpdater
    implements Runnable
{

    Radio68227ProgressUpdater(Radio68227 radio68227)
    {
        radio = radio68227;
    }

    @Override
    public final void run()
    {
        if(radio.audioService != null)
            if(radio.seekBar != null)
            {
                int position = radio.audioService.getCurrentPosition();
                // A -1 from getCurrentPosition is passed to the bar unchanged, and the label falls
                // back to 0:00.
                if(position != -1)
                {
                    radio.seekBar.setProgress(position);
                    Radio68227.applyCurrentTime(radio, Radio68227.formatTime(position));
                } else
                {
                    radio.seekBar.setProgress(position);
                    Radio68227.applyCurrentTime(radio, "0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.seekUpdater, 1000L);
            } else
            {
                int position = radio.audioService.getCurrentPosition();
                if(position != -1)
                {
                    Radio68227.applyCurrentTime(radio, Radio68227.formatTime(position));
                } else
                {
                    Radio68227.applyCurrentTime(radio, "0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.seekUpdater, 1000L);
            }
    }

    final Radio68227 radio;
}
