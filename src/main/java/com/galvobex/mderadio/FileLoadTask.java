/*
 * Reads a track's tags in the background with MediaMetadataRetriever and hands the TrackInfo, or
 * null, to the callback on the main thread.
 */
package com.galvobex.mderadio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that isn't bundled (executed with its URI: an address or a path) and
 * hands them to the callback; null when the track can't be read.
 */
final class FileLoadTask extends LoadTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileLoadTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This form takes an http address as well as a path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			// The finally block releases the retriever right after this, so TrackInfo must read
			// what it needs here.
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Also reached with no URI, since uris[0] then throws inside the try.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to read from it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
