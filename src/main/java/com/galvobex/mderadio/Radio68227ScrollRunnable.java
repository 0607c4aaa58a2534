/*
 * Restores the vertical scroll of Radio68227's track info view: run once the view is laid out, it
 * scrolls the view to the activity's saved trackInfoScrollY offset, with x held at zero.
 */
package com.galvobex.mderadio;

import android.widget.ScrollView;

/**
 * Scrolls Radio68227's track info text to the offset it had, once the dialog is laid out.
 */
final class Radio68227ScrollRunnable implements Runnable {
    final Radio68227 activity;
    final ScrollView scrollView;

    Radio68227ScrollRunnable(Radio68227 radio, ScrollView scrollView) {
        this.activity = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
