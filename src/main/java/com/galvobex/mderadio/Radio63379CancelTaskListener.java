/*
 * On a dialog cancel, cancels any running info task, drops the task and its pending item, and
 * removes the getting-track-info dialog so a later showDialog rebuilds it.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63379CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio63379 activity;

    Radio63379CancelTaskListener(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(Radio63379.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
