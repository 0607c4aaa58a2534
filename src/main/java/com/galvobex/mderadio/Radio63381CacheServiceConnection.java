/*
 * Handles the cache service binding for Radio63381. On connect it stores the service, marks it
 * bound and asks it to load this screen's cache file. On disconnect it drops the bound flag and
 * the screen's backgroundJob.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63381CacheServiceConnection implements ServiceConnection {
    final Radio63381 radio;

    Radio63381CacheServiceConnection(Radio63381 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        // cacheBound is set before requestCache, so the flag is already true while the request
        // runs.
        radio.cacheBound = true;
        // Entries are loaded from Radio63381_cache.dat as soon as the service is bound.
        radio.audioCacheService.requestCache("Radio63381_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.cacheBound = false;
        // Only cacheBound and backgroundJob change here; audioCacheService still refers to the
        // lost service.
        radio.backgroundJob = null;
    }
}
