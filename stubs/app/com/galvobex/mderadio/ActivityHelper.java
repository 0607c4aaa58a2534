package com.galvobex.mderadio;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service's per-screen set-up, called right after the screen reports
 * its creation to ActivityTracker. It only logs; nothing in the app depends on it.
 */
public final class ActivityHelper {
	private ActivityHelper() {
	}

	public static void setup(Activity activity) {
		Log.d("ActivityHelper", "set up " + activity.getClass().getSimpleName());
	}
}
