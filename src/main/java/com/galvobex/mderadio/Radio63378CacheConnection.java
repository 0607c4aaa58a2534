/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound
 * and asks it for this activity's own cache file. On disconnect it clears the bound flag and the
 * pending task but keeps the service reference.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63378CacheConnection implements ServiceConnection {
    final Radio63378 activity;

    Radio63378CacheConnection(Radio63378 radio) {
        this.activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.audioCacheService.requestCache("Radio63378_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        this.activity.pendingTask = null;
    }
}
