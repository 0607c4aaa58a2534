/*
 * Clears Radio68227's showingTrackInfo flag when the track info dialog's OK button is pressed,
 * whatever button index comes in.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

/**
 * The OK button of Radio68227's track info dialog: it is no longer shown, nor restored.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
    final Radio68227 activity;

    OkClickListener(Radio68227 radio) {
        this.activity = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
