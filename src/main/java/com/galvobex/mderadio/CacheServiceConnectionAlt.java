package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Radio63381 radio;

    CacheServiceConnectionAlt(Radio63381 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        radio.cacheBound = true;
        // Entries are loaded from Radio63381_cache.dat as soon as the service is bound.
        radio.audioCacheService.load("Radio63381_cache.dat");

        Radio63381.access$4400();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        radio.cacheBound = false;
        Radio63381.access$7100(radio);
        Radio63381.access$4400();
    }
}
