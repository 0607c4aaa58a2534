/*
 * Four player states; PlaylistAdapter labels a row for all but Stopped.
 */
package com.galvobex.mderadio;

/**
 * AudioService's player state. The names travel in its STATE_CHANGED broadcasts.
 */
public enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
