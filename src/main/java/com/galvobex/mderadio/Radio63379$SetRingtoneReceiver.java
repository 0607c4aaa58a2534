/*
 * Listens for the ringtone service's two result actions on behalf of the radio activity; both
 * actions are matched, and neither branch changes any state.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63379$SetRingtoneReceiver extends BroadcastReceiver {
		final Radio63379 radio;

		public Radio63379$SetRingtoneReceiver(Radio63379 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
