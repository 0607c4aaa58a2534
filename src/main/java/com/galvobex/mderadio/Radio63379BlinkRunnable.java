package com.galvobex.mderadio;

final class Radio63379BlinkRunnable implements Runnable {
    final Radio63379 activity;

    Radio63379BlinkRunnable(Radio63379 radio) {
        this.activity = radio;
    }

    // Toggles the visibility of the time view on each run
    @Override
    public final void run() {
        boolean z = true;
        // Nothing happens, and the flag stays as is, until the time view exists.
        if (this.activity.timeView != null) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the layout space so
            // nearby views don't shift.
            if (this.activity.canPlayLiveFlag) {
                this.activity.timeView.setVisibility(0);
            } else {
                this.activity.timeView.setVisibility(4);
            }
            Radio63379 radio = this.activity;
            if (this.activity.canPlayLiveFlag) {
                z = false;
            }
            radio.canPlayLiveFlag = z;
        }
    }
}
