/*
 * Runs the three track-info tasks against the station server, checking what each reports. Each
 * test starts a task, blocks on its future, then idles the main looper so onPostExecute reaches a
 * Recorder. Nothing in this file overrides the executor, so doInBackground runs on a worker
 * thread, and the Recorder's looper check confirms that the report comes back on the main thread.
 * The server is started once per class; the test that stops it starts it again in finally, so
 * later tests can still reach it. File tags come from ShadowMediaMetadataRetriever, keyed by the
 * data source the task opens.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * STATION names the station every test reads. LIVE is its stream path, in the same form
	 * StationHost treats as an hour-long live source.
	 */
	static final String STATION = "radio63378";
	static final String LIVE = StationServer.BASE + STATION + "/live";

	/** Records what a task reports, and checks that it reports on the main thread. */
	static final class Recorder implements MetadataListener, TrackInfoCallback {
		/**
		 * Keeps every report in arrival order, stream metadata and track info alike, so only() can
		 * demand exactly one.
		 */
		final List<Object> results = new ArrayList<Object>();

		@Override
		public void onMetadata(StreamMetadata metadata) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			results.add(metadata);
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			results.add(trackInfo);
		}

		/**
		 * Fails when a task reported twice or not at all. It returns null as is when the task
		 * reported null, as the unreadable-file case expects.
		 */
		Object only() {
			assertEquals(1, results.size());
			return results.get(0);
		}
	}

	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	/** Waits for the worker, then lets the main thread run onPostExecute. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until doInBackground is done and throws TimeoutException after 30 seconds.
		// onPostExecute is only posted, so without the idle the Recorder would stay empty.
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets all three tags, unlike StationHost.tagFile, which skips null ones.
	 */
	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void streamInfoComesFromTheStreamAndItsStatusLine() throws Exception {
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(LIVE);
		finish(task);

		StreamMetadata metadata = (StreamMetadata) recorder.only();
		assertEquals(StationServer.bitrate(STATION), metadata.getBitrate());
		assertEquals(StationServer.streamTitle(STATION), metadata.getSongTitle());
		// the stand-in's status line reads 12,1,40,100,9,<bitrate>,<title>
		assertEquals(1, metadata.getStatus());
		// Listener counts map from the status line by position: 12 current, 40 peak, 100 max, 9
		// unique.
		assertEquals(12, metadata.getCurrentListeners());
		assertEquals(9, metadata.getUniqueListeners());
		assertEquals(40, metadata.getPeakListeners());
		assertEquals(100, metadata.getMaxListeners());
	}

	@Test
	public void aStreamThatDoesNotAnswerGivesNoData() throws Exception {
		StationServer.stop();
		try {
			Recorder recorder = new Recorder();
			StreamInfoTask task = new StreamInfoTask(recorder);
			task.execute(LIVE);
			finish(task);
			// assertSame requires the very shared empty instance, not an equal copy.
			assertSame(StreamMetadata.empty(), recorder.only());
		} finally {
			StationServer.start();
		}
	}

	@Test
	public void assetInfoReadsTheAssetsTags() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Radio63378/jingle.mp3");
		// The shadow keys tags by descriptor, start offset and length, so they are found only when
		// the task opens the asset with these same three values.
		tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
				"Radio63378 studio", "Station idents", "2012");
		Recorder recorder = new Recorder();
		AssetInfoTask task = new AssetInfoTask(recorder);
		task.execute(file);
		finish(task);

		TrackInfo info = (TrackInfo) recorder.only();
		assertEquals("Radio63378 studio", info.getArtist());
		assertEquals("Station idents", info.getAlbum());
		assertEquals("2012", info.getYear());
	}

	@Test
	public void fileInfoReadsTheFilesTags() throws Exception {
		String uri = StationServer.BASE + STATION + "/interview.mp3";
		tag(DataSource.toDataSource(uri), "Host " + STATION, StationServer.name(STATION), "2013");
		Recorder recorder = new Recorder();
		FileLoadTask task = new FileLoadTask(recorder);
		task.execute(uri);
		finish(task);

		TrackInfo info = (TrackInfo) recorder.only();
		assertEquals("Host " + STATION, info.getArtist());
		assertEquals(StationServer.name(STATION), info.getAlbum());
		assertEquals("2013", info.getYear());
	}

	@Test
	public void aFileWithoutTagsGivesEmptyFieldsAndAnUnreadableOneNull() throws Exception {
		Recorder recorder = new Recorder();
		FileLoadTask task = new FileLoadTask(recorder);
		task.execute(StationServer.BASE + STATION + "/untagged.mp3");
		finish(task);
		TrackInfo info = (TrackInfo) recorder.only();
		// No tags were registered for this path, yet each field comes back as an empty string
		// rather than null.
		assertEquals("", info.getArtist());
		assertEquals("", info.getAlbum());
		assertEquals("", info.getYear());

		String broken = StationServer.BASE + STATION + "/broken.mp3";
		// The retriever throws for this source, and the task then reports null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		recorder = new Recorder();
		task = new FileLoadTask(recorder);
		task.execute(broken);
		finish(task);
		assertNull(recorder.only());
	}

	@Test
	public void aCancelledTaskCallsNoCallback() throws Exception {
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(LIVE);
		// Cancelled right after execute, so the worker may not have started yet.
		task.cancel(true);
		// AsyncTask finishes on the main thread whether the worker had started or not
		for (int i = 0; i < 300 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(task.isCancelled());
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A cancelled AsyncTask finishes through onCancelled instead of onPostExecute, so neither
		// Recorder callback runs.
		assertTrue(recorder.results.isEmpty());
	}
}
