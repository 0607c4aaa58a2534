/*
 * Runs a caller-supplied Runnable every half second through a Handler. startBlinking queues the
 * first run after 500 ms, and each run calls blink and then requeues itself. The chain continues
 * until stopBlinking removes it.
 */
package com.galvobex.mderadio;

import android.os.Handler;

/**
 * Blinks the time view while playback is paused: the screen's Runnable toggles the view, and this
 * runs it twice a second until stopped.
 */
public final class ProgressController {
	private static final long BLINK_MILLIS = 500;

	/**
	 * Handler() binds to the looper of the constructing thread, so blink runs on that thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable blink;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, BLINK_MILLIS);
		}
	};

	public ProgressController(Runnable blink) {
		this.blink = blink;
	}

	public void startBlinking() {
		// Removing first means a second start does not add a parallel chain that would double the
		// blink rate.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, BLINK_MILLIS);
	}

	public void stopBlinking() {
		handler.removeCallbacks(repeat);
	}
}
