/*
 * Handles cancelling the lookup progress dialog by cancelling Radio68227's running lookup task and
 * clearing its lookup state.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

/**
 * Cancelling Radio68227's "getting track info" dialog stops the lookup and forgets its item.
 */
final class LookupCancelListener implements DialogInterface.OnCancelListener {
    final Radio68227 activity;

    LookupCancelListener(Radio68227 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task running there is nothing to stop, and removeDialog is skipped.
        if (this.activity.currentLookupTask != null) {
            this.activity.currentLookupTask.cancel(true);
            Radio68227.clearCurrentLookupTask(this.activity);
            Radio68227.clearPendingTrackInfoItem(this.activity);
            this.activity.removeDialog(Radio68227.DIALOG_LOOKING_UP_ARTIST);
        }
    }
}
