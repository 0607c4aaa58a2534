package com.galvobex.mderadio;

import android.view.View;

final class Radio63379BlinkRunnable implements Runnable {
    final Radio63379 activity;

    Radio63379BlinkRunnable(Radio63379 radio) {
        this.activity = radio;
    }

    // Toggles the visibility of the time view on each run
    @Override
    public final void run() {
        boolean hidden = true;
        // Nothing happens, and the flag stays as is, until the time view exists.
        if (this.activity.timeView != null) {
            // INVISIBLE rather than GONE keeps the layout space so
            // nearby views don't shift.
            if (this.activity.blinkOn) {
                this.activity.timeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeView.setVisibility(View.INVISIBLE);
            }
            Radio63379 radio = this.activity;
            if (this.activity.blinkOn) {
                hidden = false;
            }
            radio.blinkOn = hidden;
        }
    }
}
