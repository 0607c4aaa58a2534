/*
 * Broadcast receiver the activity registers in onStart for the ringtone service's set and error
 * actions; onReceive reads and compares the action but changes no state.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68226$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio68226 radio;
	
	public Radio68226$SetRingtoneReceiver(Radio68226 radio) {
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
