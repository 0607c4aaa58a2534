/*
 * Clears Radio68227's showingTrackInfo flag when the track info dialog is dismissed by cancelling,
 * such as with the back key.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

/**
 * Cancelling Radio68227's track info dialog: it is no longer shown, nor restored.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio68227 activity;

    InfoCancelListener(Radio68227 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
