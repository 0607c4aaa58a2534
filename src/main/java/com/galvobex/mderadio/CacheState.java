/*
 * Saved and parcelled by name, so renaming a constant makes previously saved indexes fail to load.
 */
package com.galvobex.mderadio;

/**
 * A cached track's state: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR), its
 * playing (PLAYING, STREAMING, PAUSED, STOPPED), READY when there is nothing going on, and NONE
 * for a track the cache doesn't hold.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
