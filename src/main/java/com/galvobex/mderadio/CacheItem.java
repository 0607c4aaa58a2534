/*
 * A plain holder whose package-private fields AudioCacheMap writes and AudioCacheSaver reads under
 * the map's lock.
 */
package com.galvobex.mderadio;

/**
 * One track's entry in the audio cache: the path of its file, how far it was played, its state
 * and whether the file was downloaded completely. AudioCacheMap keeps and changes them.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * The defaults match an unknown track: no path, no progress, NONE, not cached.
	 */
	String filePath = "";
	int progress;
	CacheState status = CacheState.NONE;
	boolean cached;

	/** The entry of a track that the cache doesn't hold; it is shared and never changed. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getStatus() {
		return status;
	}

	public boolean isCached() {
		return cached;
	}
}
