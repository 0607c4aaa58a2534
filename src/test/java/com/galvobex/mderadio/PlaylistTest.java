/*
 * Tests Playlist and PlaylistBuilder on their own, without a manager service: advancing under each
 * repeat and playlist mode, expanding a podcast feed while building, cancelling a build, detecting
 * expandable stations from resource arrays, and comparing playlists and items. Most tests use
 * small playlists of asset tracks from tracks(n). The feed test fetches from StationServer, which
 * is started once for the class.
 */
package com.galvobex.mderadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@BeforeClass
	public static void startStations() throws Exception {
		StationServer.start();
	}

	/**
	 * Builds n ASSET tracks and uses the same array for files, titles and descriptions, so
	 * tracks(3) holds t0.mp3, t1.mp3 and t2.mp3 at indices 0 to 2.
	 */
	private static Playlist tracks(int n) {
		String[] files = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "ASSET";
		}
		return new PlaylistBuilder("Radio/x", "x").addTrackResources(files, files, files, types).build();
	}

	@Test
	public void sequentialAdvanceFollowsTheRepeatMode() {
		Playlist p = tracks(3);
		p.setCurrentIndex(2);
		// the end of the last track stops with repeat off
		assertFalse(p.moveToNext(AdvanceMode.AUTOMATIC));
		// A refused move leaves the index where it was.
		assertEquals(2, p.getCurrentIndex());
		// by hand, Next wraps round
		assertTrue(p.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under ONE_TRACK an automatic advance replays the track, so the index stays at 0.
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		// A manual Next still moves on under ONE_TRACK, from 0 to 1.
		assertTrue(p.moveToNext(AdvanceMode.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps an automatic advance from the last index 2 to 0, and Previous wraps
		// back from 0 to 2.
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceAPass() {
		Playlist p = tracks(6);
		// The pass starts mid-list at 4, so it must reach tracks on both sides of the start.
		p.setCurrentIndex(4);
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		Set<Integer> played = new HashSet<Integer>();
		played.add(4);
		// The loop runs until moveToNext returns false, and any index seen twice fails the assert.
		while (p.moveToNext(AdvanceMode.AUTOMATIC)) {
			assertTrue("played twice: " + p.getCurrentIndex(), played.add(p.getCurrentIndex()));
		}
		// Six distinct indices, the start included, means every track was played exactly once.
		assertEquals(6, played.size());

		// Previous retraces the pass
		int last = p.getCurrentIndex();
		// Back then forward must land on the same track, so the shuffle order is kept rather than
		// drawn again.
		p.moveToPrevious();
		p.moveToNext(AdvanceMode.MANUAL);
		assertEquals(last, p.getCurrentIndex());
	}

	@Test
	public void expansionKeepsCarriedOverValuesOverTheFeeds() {
		String feed = StationServer.BASE + "radio63379/feed.xml";
		Playlist p = new PlaylistBuilder("Radio63379/p", "")
				.setDescription("kept")
				.addTrackResources(new String[] { feed }, new String[] { "f" }, new String[] { "" }, new String[] { "PODCAST_FEED" })
				.build();
		// A value set on the builder before the feed is read wins over the channel's own.
		assertEquals("kept", p.getDescription());
		// the rest comes from the feed's channel, and its items become tracks
		assertEquals(StationServer.name("radio63379") + " podcast", p.getName());
		assertEquals("Mon, 07 Jan 2013 08:00:00 GMT", p.getCreated());
		assertEquals(StationServer.genre("radio63379"), p.getCategory());
		assertEquals(StationServer.BASE + "radio63379/art.png", p.getArtwork());
		assertEquals(StationServer.EPISODES, p.size());
		// Each feed item becomes a remote-file track that takes the playlist's name as its album.
		AudioItem episode = p.getItem(1);
		assertEquals(Source.REMOTE_FILE, episode.getTrackType());
		assertEquals("Host radio63379", episode.getArtist());
		assertEquals(p.getName(), episode.getAlbum());
		assertEquals("2013", episode.getYear());
	}

	@Test
	public void aCancelledBuildGivesNothing() {
		// Cancelled before build, so build returns null and the builder reports cancelled, not
		// running.
		PlaylistBuilder builder = new PlaylistBuilder("Radio/x", "x");
		builder.cancel();
		assertNull(builder.build());
		assertTrue(builder.isCancelled());
		assertFalse(builder.isRunning());
	}

	@Test
	public void onlyAFeedAtAnAddressMakesAStationExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		// The second array is read at the same rows as the types. Radio63378 has a feed row whose
		// file is an address, Radio63381 does not.
		assertTrue(Playlist.isExpandable(context, R.array.Radio63378_track_types, R.array.Radio63378_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Radio63381_track_types, R.array.Radio63381_track_files));
		// the feed entry's title is no address
		assertFalse(Playlist.isExpandable(context, R.array.Radio63378_track_types, R.array.Radio63378_track_titles));
	}

	@Test
	public void identityAndSamenessDiffer() {
		Playlist a = tracks(2);
		Playlist b = tracks(2);
		// Two playlists built separately from the same tracks count as the same playlist but are
		// not identical.
		assertTrue(a.isSamePlaylist(b));
		assertFalse(a.isIdentical(b));
		// Items match across playlists by value, so a's item at index 1 is found at index 1 of b,
		// and an absent uri gives -1.
		assertEquals(1, b.indexOf(a.getItem(1)));
		assertEquals(-1, b.indexOfUri("none"));
		// Two nulls count as the same item; a null and an item do not, and neither do two empty
		// items.
		assertTrue(AudioItem.isSameItem(null, null));
		assertFalse(AudioItem.isSameItem(a.getItem(0), null));
		assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
	}
}
