/*
 * A broadcast receiver that holds the radio activity; its onReceive does nothing with any intent.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63379$AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio63379 radio;
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
