/*
 * Chooses what happens at the end of a track; AudioService takes it through setRepeatMode, as its
 * tests show.
 */
package com.galvobex.mderadio;

/**
 * What playback does at the end of a track: go on and stop after the last one, play the same
 * track again, or wrap round to the first.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
