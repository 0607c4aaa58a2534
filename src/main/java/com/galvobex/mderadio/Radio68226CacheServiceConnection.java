/*
 * Connects Radio68226 to the cache service. On connect it stores the service, sets cacheBound and
 * requests the screen's cache file. On disconnect it clears cacheBound and calls
 * Radio68226.clearBackgroundTask.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68226CacheServiceConnection
    implements ServiceConnection
{

    Radio68226CacheServiceConnection(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The service is stored and flagged bound before requestCache, so the field is set by the
        // time the request runs.
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheBound = true;
        radio.cacheService.requestCache("Radio68226_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect only the flag drops; cacheService keeps its reference.
        radio.cacheBound = false;
        // This is a static helper on Radio68226 that takes the screen as its argument.
        Radio68226.clearBackgroundTask(radio);
    }

    /**
     * Set once in the constructor and never reassigned.
     */
    final Radio68226 radio;
}
