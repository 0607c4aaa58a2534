/*
 * Each run shows or hides currentTimeView by blinkOn and flips the flag, so repeated runs make the
 * time text blink; a null view leaves blinkOn unchanged.
 */
package com.galvobex.mderadio;

import android.view.View;

final class BlinkVisibilityRunnable implements Runnable {

  final Radio63382  radio;

  BlinkVisibilityRunnable(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void run() {
    if (radio.currentTimeView != null) {
      if (radio.blinkOn) {
        radio.currentTimeView.setVisibility(View.VISIBLE);
      }
      else {
        radio.currentTimeView.setVisibility(View.INVISIBLE);
      }
      radio.blinkOn = !radio.blinkOn;
    }
  }
}
