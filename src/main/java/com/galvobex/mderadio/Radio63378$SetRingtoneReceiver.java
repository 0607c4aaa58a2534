/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the radio activity between
 * onStart and onStop; neither branch takes any action, so these results change nothing on screen.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63378$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio63378 radio;
	
    public Radio63378$SetRingtoneReceiver(Radio63378 radio) {
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Matching on the action string keeps the two results apart; both branches are empty.
        if ("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action)) {
        }
	}
}
