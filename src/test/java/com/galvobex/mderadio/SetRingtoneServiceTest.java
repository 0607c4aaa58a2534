/*
 * Checks SetRingtoneService by giving it an intent with the extras a station screen sends and
 * reading the last broadcast it sends back. setUp registers MediaStoreProvider under the media
 * store authority, so both the service's media rows and RingtoneManager's default lookups use it,
 * while the class setup starts StationServer once for the remote case. An asset must be copied
 * into the public folder of its kind, stored with its title and its kind's flag, and made the
 * default of that kind. An unreadable remote file must end in the ERROR broadcast and leave the
 * default unset.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import media.MediaStoreProvider;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The extra names and the result actions all share this prefix.
	 */
	static final String PREFIX = "com.galvobex.mderadio.SetRingtoneService.";

	private Application app;

	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	/** Android's part: the device's media store answers under its authority. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
	}

	/** Starts the service with a screen's extras, as Android would, and returns the last broadcast. */
	private String run(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// The folder and the item's file name together locate the asset, so here it is
		// Radio63378/jingle.mp3, the same path the length check opens.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio63378");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work at once on the test thread, so its broadcasts exist
		// when the next line reads them.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Broadcasts from earlier runs stay in the list, so only the last one belongs to this run.
		Intent result = broadcasts.get(broadcasts.size() - 1);
		// Only the first category is checked.
		assertEquals(Intent.CATEGORY_DEFAULT, result.getCategories().iterator().next());
		return result.getAction();
	}

	@Test
	public void assetBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception {
		AudioItem jingle = new AudioItem("jingle.mp3", "Radio63378 jingle", "", Source.ASSET, null, null, null);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		// The copy must have exactly the asset's length, so this is measured from the same asset
		// path.
		long assetLength = app.getAssets().openFd("Radio63378/jingle.mp3").getLength();

		// The three arrays line up by index; for example, i = 1 pairs the notification type with
		// IS_NOTIFICATION and the notifications folder.
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", run(jingle, types[i]));
			// The default's URI points at the media row that the service inserted, which holds its
			// title, flag and file path.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor row = app.getContentResolver().query(sound, null, null, null, null);
			row.moveToFirst();
			assertEquals("Radio63378 jingle", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
			File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
			row.close();
			assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
			assertEquals(assetLength, copy.length());
		}
	}

	@Test
	public void unreadableTrackIsAnErrorAndChangesNoDefault() {
		AudioItem missing = new AudioItem(StationServer.BASE + "radio63378/missing.ogg", "Gone", "",
				Source.REMOTE_FILE, null, null, null);
		assertEquals(PREFIX + "ERROR", run(missing, RingtoneManager.TYPE_RINGTONE));
		// Nothing set a ringtone before in this test, so null shows that the failed run changed no
		// default.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
