/*
 * Each run shows or hides Radio63381's current time view, using the screen's blinkOn field as the
 * phase, so repeated runs make it blink. Repeated scheduling is left to the caller.
 */
package com.galvobex.mderadio;

import android.view.View;

final class Radio63381BlinkRunnable implements Runnable {
    final Radio63381 radio;

    Radio63381BlinkRunnable(Radio63381 radio) {
        this.radio = radio;
    }

    public final void run() {
        // toggle the visibility of the time display
        if (radio.timeCurrentView != null) {
            // The flag is read before it flips, so successive calls alternate show and hide.
            // Nothing happens without a current time view.
            if (radio.blinkOn) {
                // When blinkOn is true the view is shown, and the flag then flips, so the next run
                // hides it.
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            }

            else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            radio.blinkOn = !radio.blinkOn;
        }
    }
}
