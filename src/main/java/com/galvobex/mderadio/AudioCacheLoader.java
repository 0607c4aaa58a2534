/*
 * Loads the saved cache index on an IntentService worker thread, one request at a time in arrival
 * order. onStartCommand records a cancellation at once on the main thread, while onHandleIntent
 * reads the file, rebuilds an AudioCacheMap entry by entry and reports by broadcast.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the audio cache's index from the app's file FILENAME (as AudioCacheSaver writes it) and
 * broadcasts it with LOADED as AUDIO_CACHE; with no file yet, as on the first run, the index is
 * empty. A file that can't be read gives ERROR; a CANCEL for the file name that comes in before
 * the load ends gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.galvobex.mderadio.AudioCacheLoader.";
	private static final String EXTRA = "com.galvobex.mderadio.extra.";

	/** Set by CANCEL on the main thread, read by the load on the worker thread. */
	private volatile String cancelledFileName;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here rather than in onHandleIntent because that reaches a request only after
		// the ones queued ahead of it have finished.
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelledFileName = intent.getStringExtra(EXTRA + "FILENAME");
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		String result = "LOADED";
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput throws FileNotFoundException when nothing has been saved yet, which
			// the first catch turns into an empty, loaded index.
			InputStream in = openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// The whole file is read into memory first because JSONObject parses from a string;
			// each key is a track address.
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> urls = json.keys(); urls.hasNext();) {
				String url = urls.next();
				JSONObject item = json.getJSONObject(url);
				cache.setFilePath(url, item.getString("filePath"));
				// valueOf throws IllegalArgumentException for an unknown state name, so one bad
				// entry makes the whole load an ERROR.
				cache.setProgressState(url, item.getInt("progress"), CacheState.valueOf(item.getString("status")));
				cache.setCached(url, item.getBoolean("cached"));
			}
		} catch (FileNotFoundException e) {
			// no index saved yet: the cache starts empty
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		// Checked after the read, so a cancelled load still reads the file but drops its result;
		// the name is cleared so the next load under it isn't cancelled too.
		if (fileName.equals(cancelledFileName)) {
			cancelledFileName = null;
			result = "CANCELLED";
		}
		Intent broadcast = new Intent(PREFIX + "broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", fileName);
		if (result.equals("LOADED")) {
			broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
