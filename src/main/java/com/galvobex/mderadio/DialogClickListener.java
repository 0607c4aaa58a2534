package com.galvobex.mderadio;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio63380 radio;

    DialogClickListener(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the button index (which) is ignored.
        radio.showingTrackInfo = false;
    }
}
