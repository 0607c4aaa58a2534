/*
 * Receiver that the activity registers in onStart, and unregisters in onStop, for the ringtone
 * service's RINGTONE_SET and ERROR actions; it holds that activity and matches the incoming action
 * against both names.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63382$SetRingtoneReceiver extends BroadcastReceiver {
    
    final Radio63382 activity;
    
    public Radio63382$SetRingtoneReceiver(Radio63382 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
