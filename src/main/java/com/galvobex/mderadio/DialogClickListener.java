package com.galvobex.mderadio;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio63380 radio;

    DialogClickListener(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        // Any button clears the flag; the button index arg1 is ignored.
        radio.showingTrackInfo = false;
    }
}
