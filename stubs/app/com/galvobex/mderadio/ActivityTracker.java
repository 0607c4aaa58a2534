package com.galvobex.mderadio;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service the screens report their life cycle to, which can't be had
 * here. It only logs each event; nothing in the app waits on it or reads it.
 */
public final class ActivityTracker {
	private static final String TAG = "ActivityTracker";

	private ActivityTracker() {
	}

	private static void event(String name, Activity activity) {
		Log.d(TAG, name + (activity != null ? " " + activity.getClass().getSimpleName() : ""));
	}

	public static void onActivityCreated(Activity activity) {
		event("created", activity);
	}

	public static void onActivityStarted(Activity activity) {
		event("started", activity);
	}

	public static void onActivityResumed(Activity activity) {
		event("resumed", activity);
	}

	public static void onActivityPaused(Activity activity) {
		event("paused", activity);
	}

	public static void onActivityDestroyed(Activity activity) {
		event("destroyed", activity);
	}

	public static void onActivityBackPressed(Activity activity) {
		event("back pressed", activity);
	}

	/** Called before onActivityPaused: the session's pending events would be sent now. */
	public static void pauseTracking() {
		event("session paused", null);
	}

	public static void restartTracking() {
		event("session restarted", null);
	}

	public static void stopTracking() {
		event("session stopped", null);
	}
}
