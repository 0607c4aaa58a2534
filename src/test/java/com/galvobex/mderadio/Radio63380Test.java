package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Executor;

import station.StationServer;

/**
 * Radio63380 runs the same jobs as Radio63378 through its own parts: the receivers inside the
 * screen, RadioServiceConnection, ProgressRunnable and BlinkRunnable, and the track-info listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Radio63380Test {
	static final String LIVE = StationServer.BASE + "radio63380/live";
	static final String INTERVIEW = StationServer.BASE + "radio63380/interview.mp3";

	private StationHost host;
	private ActivityController<Radio63380> controller;
	private Radio63380 radio;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
		// the track-info tasks run at once and report when the main thread is next idled
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		});
	}

	private void open() {
		controller = host.launch(Radio63380.class);
		radio = controller.get();
	}

	private String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return radio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String row(int position) {
		return ((TextView) radio.getListView().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String field(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(radio);
		radio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Long-presses a row and picks the context-menu entry with that title. */
	private void contextItem(int position, String title) {
		ListView list = radio.getListView();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	private String sharedText() {
		Intent shared = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void openingExpandsTheStationAndStartsItsStream() {
		controller = Robolectric.buildActivity(Radio63380.class).setup();
		radio = controller.get();
		Menu menu = optionsMenu();
		assertEquals("Radio 63380", radio.getSupportActionBar().getTitle());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		assertEquals(5, radio.getListView().getCount());
		assertEquals("Radio63380 jingle", row(1));
		assertEquals(StationServer.episodeTitle("radio63380", 1), row(3));
		assertEquals(LIVE, host.audioService.getCurrentItem().getUri());
		assertEquals("Radio63380 live", text(R.id.track_title));
		assertTrue(new File(radio.getFilesDir(), "Radio63380_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowIt() {
		open();
		shadowOf(radio.getListView()).performItemClick(2);
		host.settle();
		host.play(Duration.ofSeconds(3));
		assertEquals("Radio63380 interview", text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals("0:02", text(R.id.time_current));

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(shows(R.id.play));
		host.play(Duration.ofMillis(500));
		assertFalse(shows(R.id.time_current));
		host.play(Duration.ofMillis(500));
		assertTrue(shows(R.id.time_current));

		radio.findViewById(R.id.play).performClick();
		host.settle();
		host.play(Duration.ofSeconds(2));
		assertTrue(shows(R.id.pause));
		assertEquals("0:04", text(R.id.time_current));

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shows(R.id.play));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void theOptionsMenuRefreshesSetsModesAndStops() {
		open();
		Menu menu = optionsMenu();
		shadowOf(radio).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(5, radio.getListView().getCount());

		SharedPreferences prefs = radio.getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		shadowOf(radio).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Each kind of track reaches the info dialog through its own listener. */
	@Test
	public void trackInfoShowsEachKindOfTracksFields() {
		DataSource file = DataSource.toDataSource(INTERVIEW, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Archive");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
		open();

		contextItem(0, "Track info");
		Dialog info = shadowOf(radio).getDialogById(2);
		String title = field(info, R.id.title_text);
		assertTrue(title, title.startsWith("Radio63380 live") && title.endsWith(StationServer.streamTitle("radio63380")));
		assertTrue(field(info, R.id.shoutcast_text).contains(StationServer.bitrate("radio63380") + " kbit/s"));
		assertEquals("The station's live stream", field(info, R.id.description_text));
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(radio.showingTrackInfo);
		// Robolectric prepares a managed dialog only when it creates it; Android does each time
		radio.removeDialog(2);

		contextItem(2, "Track info");
		info = shadowOf(radio).getDialogById(2);
		assertEquals("Radio63380 interview", field(info, R.id.title_text));
		assertEquals("Archive", field(info, R.id.album_text));
		assertEquals("2013", field(info, R.id.year_text));
		assertNull(field(info, R.id.artist_text));
		assertNull(field(info, R.id.shoutcast_text));

		radio.removeDialog(2);
		contextItem(1, "Track info");
		info = shadowOf(radio).getDialogById(2);
		assertEquals("Radio63380 jingle", field(info, R.id.title_text));
		assertEquals("The station's jingle, bundled with the app", field(info, R.id.description_text));
		assertNull(radio.trackInfoItem);
		assertNull(radio.loadTask);
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void rotationKeepsThePlaylistItsPositionAndTheOpenInfoDialog() {
		open();
		radio.getListView().setSelection(1);
		host.play(Duration.ofSeconds(1));
		contextItem(1, "Track info");
		String title = radio.trackInfoTitle;
		controller.recreate();
		host.settle();
		radio = controller.get();
		assertEquals(5, radio.getListView().getCount());
		assertEquals(1, radio.getListView().getFirstVisiblePosition());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title, field(info, R.id.title_text));
		// the stream went on playing, not started again
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void leavingSavesThePlaylistAndComingBackLoadsIt() {
		open();
		radio.getListView().setSelection(2);
		host.play(Duration.ofSeconds(1));
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		controller.pause().stop();
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Radio63380_PlaylistManager.readStatus(radio));
		Radio63380_PlaylistManager.setCurrentPlaylist(null);

		controller.restart().start().resume();
		host.settle();
		assertEquals(5, radio.getListView().getCount());
		assertTrue(radio.connected);
		assertTrue(radio.isPlayingPlaylist());
		assertEquals("Radio63380 live", text(R.id.track_title));

		// opened again after Back: the saved list position, the stream still on
		controller.pause().stop().destroy();
		open();
		assertEquals(2, radio.getListView().getFirstVisiblePosition());
		assertEquals("Radio63380 live", text(R.id.track_title));
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	/** This screen names a track's artist before its album; the fallbacks are Radio63378's. */
	@Test
	public void shareTextPutsTheArtistBeforeTheAlbum() {
		open();
		contextItem(3, "Share");
		assertEquals("Listening to " + StationServer.episodeTitle("radio63380", 1) + " (Host radio63380, "
				+ StationServer.name("radio63380") + " podcast, 2013) "
				+ StationServer.episodeUri("radio63380", 1), sharedText());

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Radio63380 live " + LIVE, sharedText());
		radio.audioService = null;
		radio.playlist.setCurrentIndex(-1);
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Radio 63380", sharedText());
	}
}
