package com.galvobex.mderadio;

import android.content.DialogInterface;

final class CancelInfoListener implements DialogInterface.OnCancelListener {
    final Radio63380 radio;

    CancelInfoListener(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        // Does nothing without an info task. cancel(true) may interrupt its worker thread, and the
        // dialogs are cleared afterwards.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            Radio63380.access$5000(radio);

            // make sure the loading dialog is dismissed
            Radio63380.access$4200(radio);
            radio.removeDialog(3);
        }
    }
}
