/*
 * Binds the activity to the audio cache service. On connect it keeps the service, sets cacheBound
 * and requests this activity's own cache file. On disconnect it clears cacheBound and loadTask
 * while keeping the service reference.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63379CacheConnection implements ServiceConnection {
    final Radio63379 activity;

    Radio63379CacheConnection(Radio63379 radio) {
        this.activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.requestCache("Radio63379_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        this.activity.loadTask = null;
    }
}
