/*
 * Tags each track with where its audio comes from. Each boolean helper is true for exactly one
 * constant, so callers can branch on a source without comparing constants.
 */
package com.galvobex.mderadio;

/**
 * Where a track's audio comes from; the stations' *_track_types arrays name these constants.
 * A PODCAST_FEED entry is not played itself: the playlist manager fetches the feed and puts its
 * episodes, as REMOTE_FILE tracks, in its place.
 */
public enum Source {
	LIVE_STREAM, ASSET, REMOTE_FILE, PODCAST_FEED;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	/** Bundled with the app, under the playlist's folder in the assets. */
	public boolean isLocal() {
		return this == ASSET;
	}

	public boolean isFeed() {
		return this == PODCAST_FEED;
	}
}
