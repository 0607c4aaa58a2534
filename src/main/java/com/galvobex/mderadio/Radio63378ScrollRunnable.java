/*
 * Restores the track info scroll view to the saved vertical offset, reading trackInfoScrollY when
 * it runs rather than when it is built; x stays 0.
 */
package com.galvobex.mderadio;

import android.widget.ScrollView;

final class Radio63378ScrollRunnable implements Runnable {
    final Radio63378 activity;
    final ScrollView scrollView;

    Radio63378ScrollRunnable(Radio63378 radio, ScrollView scrollView) {
        this.activity = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
