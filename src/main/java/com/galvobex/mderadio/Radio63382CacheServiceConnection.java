/*
 * Gives Radio63382 its cache service and requests this screen's cache file on connect. When the
 * service is lost it marks the cache unbound and drops playlistTask.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Cache Service connection
final class Radio63382CacheServiceConnection implements ServiceConnection {

  final Radio63382  radio;

  Radio63382CacheServiceConnection(final Radio63382 r) {
    this.radio = r;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder binder) {
    // requestCache is only called after the service reference is set.
    radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    radio.cacheBound = true;
    // The cache file name is fixed for this screen. Changing it points the screen at a different
    // cache file.
    radio.audioCacheService.requestCache("Radio63382_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    radio.cacheBound = false;
    // audioCacheService is not cleared, so it still holds the lost service; only cacheBound tracks
    // availability.
    radio.playlistTask = null;
  }
}
