/*
 * Lists the two orders in which a playlist can step through its tracks.
 */
package com.galvobex.mderadio;

/**
 * The order in which a playlist moves from track to track.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
