/*
 * Sets showingTrackInfo back to false when the dialog it listens to is cancelled, for instance
 * with the back key.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63379DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio63379 activity;

    Radio63379DismissCancelListener(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
