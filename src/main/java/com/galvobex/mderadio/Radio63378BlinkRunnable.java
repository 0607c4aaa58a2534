package com.galvobex.mderadio;

final class Radio63378BlinkRunnable implements Runnable {
    final Radio63378 activity;

    Radio63378BlinkRunnable(Radio63378 radio) {
        this.activity = radio;
    }

    // Toggles the visibility of the time view on each run
    @Override
    public final void run() {
        boolean z = true;
        // Nothing happens, and the flag stays as is, until the time view exists.
        if (this.activity.currentTimeView != null) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the layout space so
            // nearby views don't shift.
            if (this.activity.dirty) {
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            Radio63378 radio = this.activity;
            if (this.activity.dirty) {
                z = false;
            }
            radio.dirty = z;
        }
    }
}
