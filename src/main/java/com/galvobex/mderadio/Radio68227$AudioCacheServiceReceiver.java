/*
 * Broadcast receiver that holds a radio activity reference; its onReceive ignores every intent it
 * receives.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68227$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio68227 activity;

	@Override
	public void onReceive(
			Context context,
			Intent intent) {
	}
	
}
