package com.galvobex.mderadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import station.StationServer;

/**
 * Does Android's part for the screens under Robolectric: it starts the station stand-in, makes
 * Robolectric's MediaPlayer (the device's audio output) play any source, a live stream for an
 * hour and a file for a minute, connects binds to one AudioService, and carries out the
 * startService calls the app makes, as Android would. Background tasks run as soon as they are
 * started, and report on the main thread when it is next idled.
 */
final class StationHost {
	static final int FILE_MILLIS = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private int startId;

	StationHost() throws Exception {
		StationServer.start();
		final Set<DataSource> live = new HashSet<DataSource>();
		for (String station : new String[] { "63378", "63379", "63380", "63381", "63382", "68226", "68227" }) {
			live.add(DataSource.toDataSource(StationServer.BASE + "radio" + station + "/live"));
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(live.contains(source) ? 3600000 : FILE_MILLIS, 200);
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		});
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Opens a screen as the launcher does and lets it settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller;
	}

	/** Runs what is posted and every service the app started, until nothing is left. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		while (step()) {
		}
	}

	/** Carries out the next service start the app made, if any, and runs what it posted. */
	boolean step() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return intent != null;
	}

	/** Lets the given time pass on the main thread's clock, settling the app on the way. */
	void play(Duration time) {
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, ++startId);
			return;
		}
		try {
			Class service = Class.forName(name);
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service, intent).create().handleIntent();
			} else {
				Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
