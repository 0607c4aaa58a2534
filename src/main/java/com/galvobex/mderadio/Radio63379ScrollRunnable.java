/*
 * Scrolls the track info view back to the saved infoScrollY, read at run time rather than at
 * construction, with x fixed at 0.
 */
package com.galvobex.mderadio;

import android.widget.ScrollView;

final class Radio63379ScrollRunnable implements Runnable {
    final Radio63379 activity;
    final ScrollView scrollView;

    Radio63379ScrollRunnable(Radio63379 radio, ScrollView scrollView) {
        this.activity = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.infoScrollY);
    }
}
