package com.galvobex.mderadio;

import android.view.View;

final class Radio63378BlinkRunnable implements Runnable {
    final Radio63378 activity;

    Radio63378BlinkRunnable(Radio63378 radio) {
        this.activity = radio;
    }

    // Toggles the visibility of the time view on each run
    @Override
    public final void run() {
        boolean hidden = true;
        // Nothing happens, and the flag stays as is, until the time view exists.
        if (this.activity.currentTimeView != null) {
            // INVISIBLE rather than GONE keeps the layout space so
            // nearby views don't shift.
            if (this.activity.blinkOn) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Radio63378 radio = this.activity;
            if (this.activity.blinkOn) {
                hidden = false;
            }
            radio.blinkOn = hidden;
        }
    }
}
