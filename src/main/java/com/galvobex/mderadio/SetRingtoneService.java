/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type extras; copyAudio writes the audio to a public file; addToMediaStore
 * registers that file and returns its content URI; and RingtoneManager makes that URI the default.
 * An exception anywhere in this chain leaves the result at ERROR, so every intent ends in exactly
 * one broadcast.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (a bundled
 * asset under the playlist's folder, or the file at its URI) into the shared folder for that sound
 * type, adds the copy to the media store and hands its entry to RingtoneManager. Answers with a
 * RINGTONE_SET or, on any failure, an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.galvobex.mderadio.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and changes only after every step has succeeded, so a failure at any
		// point still sends the error broadcast.
		String result = PREFIX + "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// An intent without a type extra is treated as a ringtone.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			File file = copyAudio(item, folder, type);
			Uri uri = addToMediaStore(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = PREFIX + "RINGTONE_SET";
		} catch (Exception e) {
			Log.e(TAG, "Could not set the sound", e);
		}
		Intent broadcast = new Intent(result);
		// Every category of an intent must appear in a receiver's filter, so only receivers whose
		// filters declare CATEGORY_DEFAULT get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Copies the track into the shared folder for the sound type, as <folder>_<file name>. */
	private File copyAudio(AudioItem item, String folder, int type) throws IOException {
		String directory;
		// Notification and alarm types get their own folders; any other value, TYPE_RINGTONE
		// included, goes to the ringtones folder.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The folder may not exist yet. If it can't be made, opening the FileOutputStream below
		// throws, and the intent ends in ERROR.
		dir.mkdirs();
		Uri source = Uri.parse(item.getUri());
		// The copy is named after the playlist folder and the URI's last segment: folder Radio1
		// and URI a/b/news.mp3 give Radio1_news.mp3. Tracks with the same file name in different
		// playlists therefore don't overwrite each other.
		File file = new File(dir, folder + "_" + source.getLastPathSegment());

		InputStream in;
		// An asset's URI is a path relative to the playlist's folder in the assets. http and https
		// URIs are read over the network, and any other URI goes through the content resolver.
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.getUri());
		} else if ("http".equals(source.getScheme()) || "https".equals(source.getScheme())) {
			in = new URL(item.getUri()).openStream();
		} else {
			in = getContentResolver().openInputStream(source);
		}
		// The nested finally blocks close the output before the input, and they close the input
		// even when creating the output throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** Adds the copy to the media store as a sound of the given type. */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		String name = file.getName();
		// The extension is whatever follows the last dot, so news.mp3 gives mp3. A name with no
		// dot yields the whole name, for which the MIME lookup can return null.
		String extension = name.substring(name.lastIndexOf('.') + 1);
		ContentValues values = new ContentValues();
		// The media store row points at the copy by its absolute path.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// For each of the three known types exactly one flag is true; for any other type value all
		// three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the provider rejects the row; throwing here turns that into the
		// ERROR broadcast.
		if (uri == null) {
			throw new IOException("The media store refused " + file);
		}
		return uri;
	}
}
