/*
 * Wraps a Runnable in an AsyncTask so it runs once on a worker thread; nothing is handed back to
 * the main thread.
 */
package com.galvobex.mderadio;

import android.os.AsyncTask;

/**
 * Runs a piece of work, such as deleting a cached file, off the main thread. The paths it is
 * executed with name the files that the work is about.
 */
final class BackgroundTask extends AsyncTask<String, Void, Void> {
	private final Runnable work;

	BackgroundTask(Runnable work) {
		this.work = work;
	}

	@Override
	protected Void doInBackground(String... paths) {
		work.run();
		return null;
	}
}
