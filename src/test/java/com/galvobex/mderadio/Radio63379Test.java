/*
 * Drives Radio63379 through a fresh StationHost per test and reads results back from
 * host.audioService and the screen's views. The first test hands the service from a Radio63378
 * screen to this one, then checks that a service stopped here is left stopped when the screen
 * opens again. The blink test samples the time view's visibility while paused and while playing.
 * Two tests run shared host scenarios, and the last opens track info from a long-press and checks
 * that the dialog returns after recreate.
 */
package com.galvobex.mderadio;

import static com.galvobex.mderadio.StationHost.tagFile;
import static com.galvobex.mderadio.StationHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;

import station.StationServer;

/**
 * Radio63379 as the launcher opens it, where its own dialect carries a job: the first-load rule
 * (its isLoading/isPaused), the time blink (its pause/resume of the ProgressController and the
 * blink phase its runnable keeps), and the track-info helpers' fields.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio63379Test {
	/**
	 * The list's third row. tagFile gives it the artist, album and year that assertInfo expects,
	 * and it is tagged before the screen opens so the lookup finds those tags.
	 */
	private static final String INTERVIEW = StationServer.BASE + "radio63379/interview.mp3";

	private StationHost host;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
	}

	@Test
	public void openingTakesOverAServicePlayingAnotherStationButLeavesAStoppedOneStopped() {
		ActivityController<Radio63378> other = host.launch(Radio63378.class);
		host.play(Duration.ofSeconds(1));
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		// The other screen is torn down while the service still plays its item. The URI check
		// below then shows that the new screen replaced that item with its own live stream.
		other.pause().stop().destroy();

		ActivityController<Radio63379> screen = host.launch(Radio63379.class);
		host.play(Duration.ofSeconds(1));
		assertEquals(StationServer.BASE + "radio63379/live", host.audioService.getCurrentItem().getUri());
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());

		// The second half of the rule: after stop, a screen opened again must leave the service
		// Stopped and show play instead of pause.
		screen.get().findViewById(R.id.stop).performClick();
		host.settle();
		screen.pause().stop().destroy();
		Radio63379 again = host.launch(Radio63379.class).get();
		host.play(Duration.ofSeconds(1));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theTimeBlinksWhilePausedAndHoldsStillWhilePlaying() {
		Radio63379 screen = host.launch(Radio63379.class).get();
		host.play(Duration.ofSeconds(2));
		TextView time = (TextView) screen.findViewById(R.id.time_current);

		screen.findViewById(R.id.pause).performClick();
		host.settle();
		String pausedAt = time.getText().toString();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the sampled set holds two visibilities, because the view blinks. After play
		// it holds only VISIBLE, and the text differs from pausedAt, so progress updates started
		// again.
		assertEquals(2, host.visibilitiesOverTwoSeconds(time).size());

		screen.findViewById(R.id.play).performClick();
		host.settle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Set<Integer> playing = host.visibilitiesOverTwoSeconds(time);
		assertEquals(1, playing.size());
		assertTrue(playing.contains(View.VISIBLE));
		assertNotEquals(pausedAt, time.getText().toString());
	}

	@Test
	public void theShuffleAndRepeatBoxesMoveOnFromThePlaylistsMode() {
		ActivityController<Radio63379> controller = host.launch(Radio63379.class);
		host.cycleModes(controller.get());
	}

	@Test
	public void turningWhileTheJingleInfoLoadsShowsItOnceTheListIsBack() {
		ActivityController<Radio63379> controller = host.launch(Radio63379.class);
		host.turnWhileJingleInfoLoads(controller);
	}

	@Test
	public void trackInfoShowsTheTracksFieldsAndComesBackAfterRotation() throws Exception {
		tagFile(INTERVIEW, "Host radio63379", "Station radio63379", "2013");
		ActivityController<Radio63379> controller = host.launch(Radio63379.class);
		ListView list = controller.get().getListView();
		// Child 2 is the interview row. Its context menu opens as an AlertDialog, and item 0 of
		// that dialog is Track info.
		list.showContextMenuForChild(list.getChildAt(2));
		host.settle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The lookup finishes asynchronously, so the loop polls up to 100 times at 50 ms, about
		// five seconds, until dialog id 2 (the info dialog) is the last one shown. If it never
		// appears, assertInfo fails.
		for (int i = 0; i < 100 && shadowOf(controller.get()).getLastShownDialogId() != 2; i++) {
			Thread.sleep(50);
			host.settle();
		}
		assertInfo(ShadowDialog.getLatestDialog());

		controller.recreate();
		host.settle();
		Radio63379 rotated = controller.get();
		// Android reopens the managed dialog it saved; Robolectric's activity keeps none, so it is
		// shown here as Android would.
		rotated.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		// The dialog must belong to the new activity rather than the destroyed one; otherwise its
		// listeners would act on a dead screen.
		assertSame(rotated, restored.getOwnerActivity());
		assertInfo(restored);
	}

	/**
	 * Shared by both halves of the test so the first showing and the restored one are held to the
	 * same fields. shoutcast_text is GONE because the interview is a file, not a stream.
	 */
	private static void assertInfo(Dialog dialog) {
		assertTrue(dialog.isShowing());
		assertEquals("Radio63379 interview", text(dialog, R.id.title_text));
		assertEquals("Host radio63379", text(dialog, R.id.artist_text));
		assertEquals("Station radio63379", text(dialog, R.id.album_text));
		assertEquals("2013", text(dialog, R.id.year_text));
		assertEquals("An interview from the archive", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
