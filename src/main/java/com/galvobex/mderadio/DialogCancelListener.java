/*
 * Clears showingTrackInfo when the attached dialog is cancelled, so the activity no longer counts
 * it as showing.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio63380 radio;

    DialogCancelListener(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
