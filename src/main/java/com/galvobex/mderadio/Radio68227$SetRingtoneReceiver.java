/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; onReceive
 * reads the action and compares it with those names without changing any state.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68227$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio68227 activity;
	
	public Radio68227$SetRingtoneReceiver(Radio68227 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(
			Context context,
			Intent intent) {
		String action;
		
		action = intent.getAction();
		if (!"com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action);
		}
	}
}
