/*
 * On a dialog cancel, stops any running track-info load, forgets the task and its item, and
 * removes the loading dialog so a later showDialog builds it afresh.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63378CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio63378 activity;

    Radio63378CancelTaskListener(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.currentLoadTask != null) {
            this.activity.currentLoadTask.cancel(true);
            this.activity.currentLoadTask = null;
            this.activity.pendingTrackInfoItem = null;
            this.activity.removeDialog(Radio63378.DIALOG_LOADING_TRACK_INFO);
        }
    }
}
