/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked; which button it was
 * is ignored.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63382DismissClickListener implements DialogInterface.OnClickListener {
  final Radio63382 radio;

  Radio63382DismissClickListener(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    radio.showingTrackInfo = false;
  }
}
