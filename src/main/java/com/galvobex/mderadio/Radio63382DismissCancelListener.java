/*
 * Clears showingTrackInfo when the dialog this listener is attached to is cancelled, for example
 * by the back key.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63382DismissCancelListener implements DialogInterface.OnCancelListener {
  final Radio63382 radio;

  Radio63382DismissCancelListener(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface di) {
    radio.showingTrackInfo = false;
  }
}
