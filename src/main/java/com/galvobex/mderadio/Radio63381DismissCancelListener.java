/*
 * Clears showingTrackInfo when the dialog this listener is attached to is cancelled, for example
 * by the back key.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63381DismissCancelListener implements DialogInterface.OnCancelListener {
  final Radio63381 radio;

  Radio63381DismissCancelListener(final Radio63381 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    radio.showingTrackInfo = false;
  }
}
