/*
 * It has a single constant, so every playlist is expanded the same way.
 */
package com.galvobex.mderadio;

/**
 * How a playlist's feed entries are expanded into tracks: AUTOMATIC lets the playlist manager
 * fetch them whenever it builds the playlist.
 */
public enum ExpansionMode {
	AUTOMATIC
}
