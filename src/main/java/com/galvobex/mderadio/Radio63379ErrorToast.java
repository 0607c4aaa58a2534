/*
 * Failure path of a track-info lookup: it ends with a long toast instead of a dialog and leaves
 * pendingItem and infoTask as they are.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

final class Radio63379ErrorToast implements Runnable {
    final Radio63379 activity;

    Radio63379ErrorToast(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // Closes the waiting dialog before reporting the failure.
        this.activity.removeDialog(Radio63379.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
