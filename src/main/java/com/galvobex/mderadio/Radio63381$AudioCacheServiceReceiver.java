/*
 * Broadcast receiver holding an activity field; its onReceive is empty, so broadcasts change
 * nothing.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio63381$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio63381 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
