/*
 * AudioCacheMap calls it only on a real change, while holding its lock.
 */
package com.galvobex.mderadio;

/**
 * Hears of each change of a track's state in the audio cache.
 */
public interface AudioCacheListener {
	void onStatusChanged(String url, CacheState status);
}
