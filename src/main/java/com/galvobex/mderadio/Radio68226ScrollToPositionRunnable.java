/*
 * Scrolls the given ScrollView to the screen's trackInfoScrollY, always at x 0. Posting it lets
 * the scroll take effect after the view is laid out.
 */
package com.galvobex.mderadio;

import android.widget.ScrollView;

final class Radio68226ScrollToPositionRunnable
    implements Runnable
{

    Radio68226ScrollToPositionRunnable(Radio68226 radio68226, ScrollView scrollview)
    {
        activity = radio68226;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        // trackInfoScrollY is read when this runs, not at construction, so the latest saved offset
        // is used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Radio68226 activity;
    final ScrollView scrollView;
}
