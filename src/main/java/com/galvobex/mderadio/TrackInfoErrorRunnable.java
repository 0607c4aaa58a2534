/*
 * Reports a failed track information lookup by removing loading dialog 3 and showing a long toast
 * with the error text over Radio63380.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio63380 radio;

    TrackInfoErrorRunnable(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The loading dialog is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
