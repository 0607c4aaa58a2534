/*
 * When the dialog is cancelled, cancels pendingTask with interruption allowed, clears it and
 * trackInfoItem, and removes the progress dialog; with no pending task the cancel does nothing.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63381TaskCancelListener implements DialogInterface.OnCancelListener {

  final Radio63381  radio;

  Radio63381TaskCancelListener(final Radio63381 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (radio.pendingTask != null) {
      radio.pendingTask.cancel(true);
      radio.pendingTask = null;
      radio.trackInfoItem = null;
      radio.removeDialog(Radio63381.DIALOG_TRACK_INFO_PROGRESS);
    }
  }
}
