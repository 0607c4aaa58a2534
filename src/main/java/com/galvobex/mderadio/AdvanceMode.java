/*
 * AudioService passes it to the playlist's moveToNext, which answers whether there is a track to
 * play.
 */
package com.galvobex.mderadio;

/**
 * Why a playlist moves on: MANUAL is the user's Next, AUTOMATIC is the end of a track, which
 * honours RepeatMode.ONE_TRACK and stops after the last track when repeat is off.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
