/*
 * Has a single method, so it can be given as a lambda.
 */
package com.galvobex.mderadio;

/**
 * Receives the tags of a file or asset on the main thread; null when the file can't be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
