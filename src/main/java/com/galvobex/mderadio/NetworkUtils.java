/*
 * Static checks of connectivity and external storage; the connectivity checks read the system's
 * active network through a stored application Context.
 */
package com.galvobex.mderadio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The audio cache's checks of the network and the storage. Its callers ask without a Context, so
 * AudioCacheService hands it the application's when it is created.
 */
public final class NetworkUtils {
	/**
	 * Null until setContext runs, which has to come before isOnline or isDownloadAllowed; volatile
	 * so a value set on one thread is seen by others.
	 */
	private static volatile Context context;

	private NetworkUtils() {
	}

	static void setContext(Context c) {
		// The application Context is kept, so the static field holds no activity.
		context = c.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	/** Whether a network connection is up, as a download needs. */
	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** Whether queued downloads may start on their own: only over Wi-Fi, costing no mobile data. */
	public static boolean isDownloadAllowed() {
		NetworkInfo info = activeNetwork();
		// A connected mobile network gives true from isOnline but false here.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether the external storage that holds the cached files is there, so they can be kept. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
