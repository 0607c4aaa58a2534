package com.galvobex.mderadio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

  final Radio63381  radio;
  final ScrollView scrollView;

  ScrollToPositionRunnable(final Radio63381 r, final ScrollView scrollView) {
    this.radio = r;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    // Reads trackInfoScrollY when run, not when constructed, so the latest value applies.
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }
}
