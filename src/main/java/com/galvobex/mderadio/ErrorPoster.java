/*
 * removeDialog discards the managed lookup dialog, so showing it again builds it afresh, and a
 * long toast then reports the error.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

/**
 * Posted by Radio68227 when there is no track to look up: closes the waiting dialog and says that
 * the track info could not be had.
 */
final class ErrorPoster implements Runnable {
    final Radio68227 activity;

    ErrorPoster(Radio68227 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio68227.DIALOG_LOOKING_UP_ARTIST);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
