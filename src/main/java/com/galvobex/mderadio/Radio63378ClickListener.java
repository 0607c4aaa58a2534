/*
 * Clears the activity's showingTrackInfo flag when any dialog button is pressed; which button it
 * was is not checked.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63378ClickListener implements DialogInterface.OnClickListener {
    final Radio63378 activity;

    Radio63378ClickListener(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
