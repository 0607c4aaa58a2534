/*
 * Immutable value passed from StreamInfoTask to its listener. All fields are set once in the
 * constructor and are only read through getters. The constructor takes status, current, unique,
 * peak and max listeners, then bitrate and title, which is not the order of the fields in the
 * status line.
 */
package com.galvobex.mderadio;

/**
 * What a live stream tells about itself: the Shoutcast status (non-zero when the source is on the
 * air) and listener counts, the bitrate in kbit/s and the title now playing ("" when none).
 */
final class StreamMetadata {
	/** The one "no data" value; callers test for it by identity. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * Always returns the same instance. A newly built StreamMetadata with all zeros and no title
	 * is therefore not "empty" under an identity test.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
