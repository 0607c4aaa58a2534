/*
 * Stateless helper; the private constructor keeps it from being instantiated.
 */
package com.galvobex.mderadio;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss": 65000 gives "1:05", an hour and a half "90:00". */
	public static String format(int milliseconds) {
		// Negative input shows as 0:00. Minutes are never folded into hours, so 90 minutes gives
		// 90:00.
		int seconds = Math.max(milliseconds, 0) / 1000;
		int rest = seconds % 60;
		return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
	}
}
