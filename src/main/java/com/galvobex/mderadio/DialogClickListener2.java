package com.galvobex.mderadio;

import android.content.DialogInterface;

final class DialogClickListener2
    implements android.content.DialogInterface.OnClickListener
{

    DialogClickListener2(Radio68226 radio68226)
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
