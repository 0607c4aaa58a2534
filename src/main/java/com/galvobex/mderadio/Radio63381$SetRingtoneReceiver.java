/*
 * Listens for the ringtone service's result broadcasts; onReceive compares the action with the
 * RINGTONE_SET and ERROR actions but changes no state and shows nothing either way.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63381$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio63381 radio;

    public Radio63381$SetRingtoneReceiver(Radio63381 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (!"com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action);
        }
    }
}
