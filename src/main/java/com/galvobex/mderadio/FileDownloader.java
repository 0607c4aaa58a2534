/*
 * Runs one download at a time on an IntentService worker thread over HttpURLConnection, copying
 * the response body to the target file in 8 KB reads. onStartCommand records a CANCEL at once, and
 * the copy loop checks it between reads; every broadcast carries the source address so receivers
 * can tell downloads apart.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, asking for ACCEPT_HEADER and refusing an answer whose
 * content type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the answer is
 * accepted, then DOWNLOADED (with AUTOPLAY handed on), CANCELLED or ERROR (with a message); a
 * file left unfinished is deleted. A CANCEL for the address stops its download between reads.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.galvobex.mderadio.FileDownloader.";
	private static final String EXTRA = "com.galvobex.mderadio.extra.";

	/** Set by CANCEL on the main thread, read by the download on the worker thread. */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// Only one address can wait to be cancelled; a later CANCEL replaces it.
			cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		File file = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getInputStream throws for an HTTP error status, which the IOException handler turns
			// into an ERROR.
			InputStream in = connection.getInputStream();
			String type = connection.getContentType();
			// Parameters are dropped and case folded: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so the refused types must be listed in lower case; a missing type
			// becomes "".
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (refused != null && refused.contains(type)) {
				in.close();
				broadcastError(url, "Unacceptable content type " + type);
				// Returns before any file is created; the finally block still disconnects.
				return;
			}
			Intent downloading = broadcast("DOWNLOADING", url);
			downloading.putExtra(EXTRA + "TO_PATH", path);
			sendBroadcast(downloading);

			boolean cancelled = false;
			file = new File(path);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// Checked after each read and before the write, so the chunk just read is
					// dropped when cancelled.
					if (url.equals(cancelledUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed so a cancelled download never looks complete.
				file.delete();
				sendBroadcast(broadcast("CANCELLED", url));
			} else {
				Intent downloaded = broadcast("DOWNLOADED", url);
				downloaded.putExtra(EXTRA + "TO_PATH", path);
				downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			// file is null when the failure came before the copy began, so only a started file is
			// deleted.
			if (file != null) {
				file.delete();
			}
			broadcastError(url, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared only when it names this address, so a CANCEL aimed at a queued download
			// survives this one finishing.
			if (url.equals(cancelledUri)) {
				cancelledUri = null;
			}
		}
	}

	private Intent broadcast(String name, String url) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", url);
		return intent;
	}

	private void broadcastError(String url, String message) {
		Intent intent = broadcast("ERROR", url);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
