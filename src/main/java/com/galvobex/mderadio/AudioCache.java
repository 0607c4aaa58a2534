/*
 * Declares the queries and updates on the audio cache's per-track entries; the getters give a
 * default for an unknown address rather than failing, and in AudioCacheMap each setter creates the
 * missing entry.
 */
package com.galvobex.mderadio;

/**
 * The audio cache's contract: what AudioCacheService offers its screens and hands on to the
 * AudioCacheMap it holds. Each track is known by its address (url).
 */
public interface AudioCache {
	/** The name of the track's file in the cache folder. */
	String getFileName(String url);

	/** The folder that holds the cached files. */
	String getCacheDirPath();

	/** The track's entry, or CacheItem.empty() when the cache doesn't hold it. */
	CacheItem getItem(String url);

	/** The track's state; NONE when the cache doesn't hold it. */
	CacheState getStatus(String url);

	/** Where a download of the track goes: its file name in the cache folder. */
	String createFilePath(String url);

	/**
	 * Whether the index has an entry for the address, whatever its state.
	 */
	boolean contains(String url);

	/** The path the track's file was given; "" when it has none. */
	String getFilePath(String url);

	/** Whether the track's file was downloaded completely. */
	boolean isCached(String url);

	/**
	 * In AudioCacheMap the progress is stored before the state changes, so the listener already
	 * sees the new progress.
	 */
	void setProgressState(String url, int progress, CacheState state);

	void setStatus(String url, CacheState state);

	/** Hears of each change of state; null for none. */
	void setListener(AudioCacheListener listener);

	void setFilePath(String url, String filePath);

	void setCached(String url, boolean cached);

	/** How far the track was played. */
	void setProgress(String url, int progress);
}
