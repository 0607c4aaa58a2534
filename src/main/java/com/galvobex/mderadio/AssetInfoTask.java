/*
 * Reads an asset's tags in doInBackground and passes the resulting TrackInfo, or null on failure,
 * to the callback from onPostExecute.
 */
package com.galvobex.mderadio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (executed with its descriptor) and hands them to the
 * callback; null when the asset can't be read.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; its offset and length pick the asset out of the
		// packed file that holds it.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Released whether or not the read succeeded, so each run frees the retriever's
				// native resources.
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
