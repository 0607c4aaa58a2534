/*
 * Robolectric tests of AudioCacheService's download, delete, save and load commands, run against a
 * local StationServer that is started once per class. Each test issues commands through
 * onStartCommand or the service's own methods and then plays Android's part itself. run() takes
 * the next started worker service, passes its intent through a Parcel, handles it on a fresh
 * IntentService and idles the main looper so the broadcasts reach the service. The assertions read
 * the recorded broadcasts, the files on disk and the service's cache state.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These prefixes must match the strings the service builds; if one doesn't match, last()
	 * returns null and the assertions fail.
	 */
	static final String ACTION = "com.galvobex.mderadio.AudioCache.action.";
	static final String BROADCAST = "com.galvobex.mderadio.AudioCache.broadcast.";
	static final String EXTRA = "com.galvobex.mderadio.extra.";
	/**
	 * A track the station server serves as audio with known tags; most tests download it.
	 */
	static final String TRACK = StationServer.BASE + "radio63378/interview.mp3";

	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate, so each test starts with an empty service and sends its own
		// commands.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private Intent command(String action, String extra, String value) {
		Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + extra, value);
		return intent;
	}

	private Intent download(String uri, boolean autoplay) {
		Intent intent = command("DOWNLOAD", "FROM_URI", uri);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		return intent;
	}

	/**
	 * Android's part: the next service started is of the given class; its intent crosses to it
	 * parcelled, a new instance handles it, and the broadcasts are delivered.
	 */
	private <T extends IntentService> void run(Class<T> cls) {
		// Fails if the next started service is of another class. When no service was started,
		// getNextStartedService gives null and this line throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// The round trip through a Parcel fails on extras that can't be parcelled, as a real
		// service start would.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Robolectric.buildIntentService(cls, delivered).create().handleIntent();
		// Idling delivers the broadcasts the worker sent to receivers on the main looper.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int indexOf(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searching from the end finds the latest broadcast with that action. -1 means none was
		// sent, which the ordering assertions rely on.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return i;
			}
		}
		return -1;
	}

	private Intent last(String broadcast) {
		int i = indexOf(BROADCAST + broadcast);
		return i < 0 ? null : shadowOf(app).getBroadcastIntents().get(i);
	}

	/** Downloads the track as a screen asks for it and returns the path of its file. */
	private String downloadTrack(boolean autoplay) {
		service.onStartCommand(download(TRACK, autoplay), 0, 1);
		run(FileDownloader.class);
		// Expects the download to succeed; without a DOWNLOADED broadcast, last returns null and
		// this line throws.
		return last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadPutsTheTrackInTheCache() throws Exception {
		String path = downloadTrack(true);

		assertTrue(indexOf(BROADCAST + "DOWNLOADING") >= 0);
		// The DOWNLOADING broadcast must come before the DOWNLOADED one, compared by position in
		// the recorded list.
		assertTrue(indexOf(BROADCAST + "DOWNLOADING") < indexOf(BROADCAST + "DOWNLOADED"));
		assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(TRACK, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getFilePath(TRACK), path);
		// The file's bytes must equal the audio the server builds for these tags.
		assertArrayEquals(StationServer.audio("interview", "Host radio63378", StationServer.name("radio63378"), "2013"),
				Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(TRACK));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
	}

	@Test
	public void downloadOfACachedTrackIsAlreadyInCache() {
		String path = downloadTrack(false);
		// Clearing the recorded broadcasts keeps the first download's broadcasts from satisfying
		// the checks below.
		shadowOf(app).clearBroadcastIntents();

		service.onStartCommand(download(TRACK, true), 0, 2);
		// A cached track starts no worker. The service answers at once with ALREADY_IN_CACHE,
		// carrying the new autoplay flag.
		assertNull(shadowOf(app).getNextStartedService());
		Intent already = last("ALREADY_IN_CACHE");
		assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(already.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// A cached track that is asked for again is READY, not DOWNLOADED.
		assertEquals(CacheState.READY, service.getStatus(TRACK));
	}

	@Test
	public void anHtmlAnswerIsAnErrorAndCachesNothing() {
		String page = StationServer.BASE + "radio63378/page.html";
		// An HTML answer is refused before any DOWNLOADING broadcast, leaving the ERROR state and
		// no file.
		service.onStartCommand(download(page, false), 0, 1);
		run(FileDownloader.class);

		assertNotNull(last("ERROR"));
		assertNull(last("DOWNLOADING"));
		assertFalse(service.isCached(page));
		assertEquals(CacheState.ERROR, service.getStatus(page));
		assertFalse(new File(service.getFilePath(page)).exists());
	}

	@Test
	public void deleteRemovesTheFile() {
		String path = downloadTrack(false);
		// the file is deleted on a background task: run it in place
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// offline: deleting a cached file needs no network
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		// DELETE is handled in the service itself, not by a worker service, so idling the looper
		// is enough.
		service.onStartCommand(command("DELETE", "FROM_URI", TRACK), 0, 2);
		idle();

		assertFalse(new File(path).exists());
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(TRACK));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() {
		String path = downloadTrack(false);
		// The saver writes the cache under this name. Destroying the service afterwards makes the
		// fresh service's state come from that file alone.
		service.onStartCommand(command("SAVE_CACHE", "FILENAME", "Radio63378_cache.dat"), 0, 2);
		run(AudioCacheSaver.class);
		assertEquals("Radio63378_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		controller.destroy();

		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.onStartCommand(command("LOAD_CACHE", "FILENAME", "Radio63378_cache.dat"), 0, 1);
		run(AudioCacheLoader.class);

		assertEquals("Radio63378_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(fresh.isCached(TRACK));
		assertEquals(path, fresh.getFilePath(TRACK));
		assertEquals(CacheState.DOWNLOADED, fresh.getStatus(TRACK));
	}

	@Test
	public void requestingAnotherCacheSavesTheCurrentOneFirst() {
		// no file yet: the first cache starts empty
		service.requestCache("Radio63378_cache.dat");
		run(AudioCacheLoader.class);
		// Marks the track as cached directly, so there is something to save without downloading.
		service.setCached(TRACK, true);

		// A request for a second cache must queue a save of the current cache and then a load of
		// the new one, in that order; run() checks the class of each.
		service.requestCache("Radio63379_cache.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);

		assertEquals("Radio63378_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("Radio63379_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The newly loaded cache is empty, so the first cache's track is no longer in the service.
		assertFalse(service.contains(TRACK));
		assertTrue(app.getFileStreamPath("Radio63378_cache.dat").exists());
	}

	@Test
	public void aCancelledSaveStillLoadsTheRequestedCache() {
		service.requestCache("Radio63378_cache.dat");
		run(AudioCacheLoader.class);
		service.requestCache("Radio63379_cache.dat");
		// The saver is built but not yet handled, so the CANCEL reaches its onStartCommand before
		// its work starts.
		IntentServiceController<AudioCacheSaver> saver =
				Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create();
		Intent cancel = new Intent("com.galvobex.mderadio.AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class);
		cancel.putExtra(EXTRA + "FILENAME", "Radio63378_cache.dat");
		saver.get().onStartCommand(cancel, 0, 2);
		saver.handleIntent();
		idle();

		assertEquals("Radio63378_cache.dat", last("CANCELLED").getStringExtra(EXTRA + "FILENAME"));
		// A cancelled save writes no file, yet the queued loader still runs and loads the
		// requested cache.
		assertFalse(app.getFileStreamPath("Radio63378_cache.dat").exists());
		run(AudioCacheLoader.class);
		assertEquals("Radio63379_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void cancelWhileDownloadingStopsTheDownload() {
		service.onStartCommand(download(TRACK, false), 0, 1);
		// The downloader is built but not yet handled, so the CANCEL can arrive while its work is
		// still pending.
		IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
		// as the downloader's DOWNLOADING broadcast sets it once the download runs
		service.setStatus(TRACK, CacheState.DOWNLOADING);

		service.cancelDownload(TRACK);
		// cancelDownload sends a CANCEL intent to the downloader's class; the test delivers it by
		// hand below.
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		// CANCEL reaches onStartCommand on the main thread while the worker downloads
		downloader.get().onStartCommand(cancel, 0, 2);
		downloader.handleIntent();
		idle();

		// The cancel must end in the CANCELLED state, with no DOWNLOADED broadcast, no cache entry
		// and no file.
		assertEquals(CacheState.CANCELLED, service.getStatus(TRACK));
		assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertNull(last("DOWNLOADED"));
		assertFalse(service.isCached(TRACK));
		assertFalse(new File(service.getFilePath(TRACK)).exists());
	}

	@Test
	public void networkAndStorageChecksFollowTheDevice() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// mobile data: online, but queued downloads wait for Wi-Fi
		assertTrue(NetworkUtils.isOnline());
		assertFalse(NetworkUtils.isDownloadAllowed());
		// A connected Wi-Fi network is enough to allow downloads.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkUtils.isDownloadAllowed());

		// The storage check follows only the external storage state: mounted is available, removed
		// is not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(NetworkUtils.isStorageAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(NetworkUtils.isStorageAvailable());

		// offline, a download is not even queued
		shadowOf(connectivity).setActiveNetworkInfo(null);
		service.onStartCommand(download(TRACK, false), 0, 1);
		// Offline, no worker is started and the URL is not even added to the cache.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.contains(TRACK));
	}
}
