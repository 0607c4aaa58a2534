package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63381TaskCancelListener implements DialogInterface.OnCancelListener {

  final Radio63381  radio;

  Radio63381TaskCancelListener(final Radio63381 r) {
    this.radio = r;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Does nothing when no task exists. cancel(true) also allows interrupting the running worker
    // thread.
    if (radio.trackInfoTask != null) {
      radio.trackInfoTask.cancel(true);
      Radio63381.access$5000(radio);
      Radio63381.access$4200(radio);
      radio.removeDialog(3);
    }
  }
}
