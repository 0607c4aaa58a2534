/*
 * Delegates to Color.parseColor, so the accepted formats and the exception are that method's.
 */
package com.galvobex.mderadio;

import android.graphics.Color;

/**
 * Turns a colour written as "#rrggbb" or "#aarrggbb" into a colour int.
 */
public final class ColorParser {
	private ColorParser() {
	}

	/** Throws IllegalArgumentException for text that is no colour. */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
