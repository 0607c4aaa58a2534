/*
 * On cancel, stops currentTask with interruption allowed, clears it and pendingTrackItem, and
 * removes dialog 3; if no task is pending the cancel changes nothing.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63382TaskCancelListener implements DialogInterface.OnCancelListener {

  final Radio63382  radio;

  Radio63382TaskCancelListener(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (radio.currentTask != null) {
      radio.currentTask.cancel(true);
      radio.currentTask = null;
      radio.pendingTrackItem = null;
      radio.removeDialog(3);
    }
  }
}
