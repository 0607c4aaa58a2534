/*
 * Ties Radio63380 to the audio cache service. On connect it stores the service, sets cacheBound
 * and asks for the cache file. On disconnect only cacheBound is cleared, and cacheService keeps
 * its old reference.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Radio63380 radio;

    CacheServiceConnection(Radio63380 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        radio.cacheBound = true;
        // Runs after both assignments, so the activity already holds the service and the bound
        // flag when the cache request starts.
        radio.cacheService.requestCache("Radio63380_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.cacheBound = false;
    }
}
