package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts from the audio cache service; they are currently ignored
public class Radio63382$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio63382 activity;
    
    /**
     * activity stays null because nothing here assigns it.
     */
    public Radio63382$AudioCacheServiceReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}
