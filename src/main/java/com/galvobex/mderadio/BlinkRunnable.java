package com.galvobex.mderadio;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio63380 radio;

    BlinkRunnable(Radio63380 radio) {
        this.radio = radio;
    }

    public final void run() {
        // toggle the visibility of the time display
        if (radio.timeView != null) {
            // The flag is read before it flips, so successive calls alternate show and hide.
            // Nothing happens without a time view.
            if (radio.blinkVisible) {
                radio.timeView.setVisibility(View.VISIBLE);
            }

            else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }

            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
