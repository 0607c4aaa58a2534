/*
 * Saves a snapshot of the cache index on an IntentService worker thread, one request at a time:
 * onStartCommand records cancellations at once, and onHandleIntent turns the map into JSON under
 * its lock, writes it and broadcasts the outcome. The JSON keys are the ones AudioCacheLoader
 * reads back.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the audio cache's index AUDIO_CACHE to the app's file FILENAME as JSON (an object per
 * track address) and broadcasts SAVED; a file that can't be written gives ERROR, and a CANCEL for
 * the file name that comes in before the writing starts gives CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.galvobex.mderadio.AudioCacheSaver.";
	private static final String EXTRA = "com.galvobex.mderadio.extra.";

	/** Set by CANCEL on the main thread, read by the save on the worker thread. */
	private volatile String cancelledFileName;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// Recorded on arrival because onHandleIntent reaches a request only once the ones
			// queued before it have finished.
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
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "SAVED";
		// Checked only before writing, so a CANCEL that comes during the write doesn't stop it;
		// the name is cleared once it has cancelled a save.
		if (fileName.equals(cancelledFileName)) {
			cancelledFileName = null;
			result = "CANCELLED";
		} else {
			try {
				JSONObject json = new JSONObject();
				// The JSON is built under the map's lock so setters on other threads can't change
				// it mid-walk; the file is written after the lock is released.
				synchronized (cache) {
					for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
						CacheItem item = e.getValue();
						JSONObject entry = new JSONObject();
						entry.put("filePath", item.filePath);
						entry.put("progress", item.progress);
						entry.put("status", item.status.name());
						entry.put("cached", item.cached);
						json.put(e.getKey(), entry);
					}
				}
				// MODE_PRIVATE replaces any earlier index file rather than appending to it.
				OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
