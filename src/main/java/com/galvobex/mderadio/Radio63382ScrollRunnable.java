package com.galvobex.mderadio;

import android.widget.ScrollView;

final class Radio63382ScrollRunnable implements Runnable {

  final Radio63382  radio;
  final ScrollView view;

  Radio63382ScrollRunnable(final Radio63382 r, final ScrollView sv) {
    this.radio = r;
    this.view = sv;
  }

  @Override
  public final void run() {
    // Reads trackInfoScrollY when run, not when constructed, so the latest value applies.
    view.scrollTo(0, radio.trackInfoScrollY);
  }
}
