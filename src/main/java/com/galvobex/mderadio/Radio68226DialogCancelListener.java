/*
 * Clears Radio68226's showingTrackInfo when the dialog it is attached to is cancelled, for example
 * with the back key or an outside touch.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio68226DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Radio68226DialogCancelListener(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Clears the flag that the track info code sets before showing dialog 2.
        radio.showingTrackInfo = false;
    }

    final Radio68226 radio;
}
