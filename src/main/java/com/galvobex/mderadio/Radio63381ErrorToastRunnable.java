/*
 * Removes the track-info progress dialog, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.galvobex.mderadio;

import android.widget.Toast;

final class Radio63381ErrorToastRunnable implements Runnable {

  final Radio63381  radio;

  Radio63381ErrorToastRunnable(final Radio63381 r) {
    this.radio = r;
  }

  @Override
  public final void run() {
    radio.removeDialog(Radio63381.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
