/*
 * A broadcast receiver that keeps a reference slot for the radio activity; its onReceive ignores
 * every intent it gets.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class Radio63378$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio63378 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
