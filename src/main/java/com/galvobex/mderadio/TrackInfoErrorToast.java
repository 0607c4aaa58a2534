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
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio68226 radio;
}
