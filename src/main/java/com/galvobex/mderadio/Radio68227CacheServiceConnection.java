/*
 * Stores the bound cache service on the activity, marks it bound and requests the cache file
 * Radio68227_cache.dat. On disconnect, it clears the bound flag and the pending lookup but keeps
 * the service reference.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68227CacheServiceConnection
    implements ServiceConnection
{

    Radio68227CacheServiceConnection(Radio68227 radio68227)
    {
        radio = radio68227;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.requestCache("Radio68227_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheServiceBound = false;
        Radio68227.clearPendingLookup(radio);
    }

    final Radio68227 radio;
}
