/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked; which button it was
 * is ignored.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63381DismissClickListener implements DialogInterface.OnClickListener {
  final Radio63381 radio;

  Radio63381DismissClickListener(final Radio63381 r) {
    this.radio = r;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    radio.showingTrackInfo = false;
  }
}
