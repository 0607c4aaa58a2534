/*
 * Broadcast receiver with a field for the radio activity; its onReceive does nothing with the
 * broadcasts it gets.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68226$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio68226 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
