/*
 * Cancelling the loading dialog cancels the running load task with interruption, drops it, clears
 * the pending item and removes dialog 3. With no task, nothing happens.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class CancelInfoListener implements DialogInterface.OnCancelListener {
    final Radio63380 radio;

    CancelInfoListener(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.loadTask != null) {
            radio.loadTask.cancel(true);
            radio.loadTask = null;

            // make sure the loading dialog is dismissed
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
