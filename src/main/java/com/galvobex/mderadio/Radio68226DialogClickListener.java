/*
 * Clears Radio68226's showingTrackInfo when a button of the dialog it is attached to is pressed.
 * This is the same flag the cancel listener resets, so either way out clears it.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class Radio68226DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Radio68226DialogClickListener(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Any button clears showingTrackInfo; which one (i) does not matter.
        radio.showingTrackInfo = false;
    }

    final Radio68226 radio;
}
