/*
 * Failure path of a track-info lookup: it shows a long toast instead of a dialog and leaves
 * pendingTrackInfoItem and currentLoadTask as they are.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

final class Radio63378ErrorToast implements Runnable {
    final Radio63378 activity;

    Radio63378ErrorToast(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // Closes the waiting dialog before reporting the failure.
        this.activity.removeDialog(Radio63378.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
