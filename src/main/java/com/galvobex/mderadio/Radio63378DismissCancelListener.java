/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * instance with the back key.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio63378DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio63378 activity;

    Radio63378DismissCancelListener(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
