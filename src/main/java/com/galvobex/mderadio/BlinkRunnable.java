/*
 * Each run flips the Radio63380 time display once between shown and hidden, using the shared
 * blinkOn flag. The display is made visible when blinkOn is true, and the flag is inverted
 * afterwards. It never posts itself again.
 */
package com.galvobex.mderadio;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio63380 radio;

    BlinkRunnable(Radio63380 radio) {
        this.radio = radio;
    }

    public final void run() {
        // toggle the visibility of the time display
        if (radio.timeCurrentView != null) {
            if (radio.blinkOn) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            }

            else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            radio.blinkOn = !radio.blinkOn;
        }
    }
}
