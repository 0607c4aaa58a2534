package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63382TaskCancelListener implements DialogInterface.OnCancelListener {

  final Radio63382  radio;

  Radio63382TaskCancelListener(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Does nothing when no task exists. cancel(true) also allows interrupting the running worker
    // thread.
    if (radio.trackInfoTask != null) {
      radio.trackInfoTask.cancel(true);
      Radio63382.access$5000(radio);
      Radio63382.access$4200(radio);
      radio.removeDialog(3);
    }
  }
}
