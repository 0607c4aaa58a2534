package com.galvobex.mderadio;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Radio63380 radio;
    final ScrollView scrollView;

    ScrollRunnable(Radio63380 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores the saved vertical offset trackInfoScrollY; the horizontal offset is always zero.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
