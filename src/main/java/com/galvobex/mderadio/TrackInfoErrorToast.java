/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message; it touches
 * dialogs and toasts, so it must run on the UI thread.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    TrackInfoErrorToast(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio68226 radio;
}
