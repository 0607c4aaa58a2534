/*
 * Sets showingTrackInfo back to false when any button of the dialog is clicked; the button index
 * is ignored.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63379ClickListener implements DialogInterface.OnClickListener {
    final Radio63379 activity;

    Radio63379ClickListener(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
