/*
 * Holds a station's tracks, metadata and modes, and walks through them. moveToNext and
 * moveToPrevious turn the current index into a position in the play order and back; that order is
 * the track order itself or, in SHUFFLE mode, a lazily built permutation of track indexes. The
 * permutation is rebuilt when the mode changes, when the track count changes, or when a new pass
 * starts, and it always begins with the current track. The fields are package-private, so
 * PlaylistBuilder and PlaylistFile set them directly.
 */
package com.galvobex.mderadio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A station's tracks with the selection and the modes that playback follows. PlaylistBuilder
 * makes one, PlaylistFile saves and loads it, and the screens, the managers and AudioService
 * share it.
 */
public final class Playlist {
	/** "Folder/name": the folder part is where the station's assets lie. */
	String id = "";
	String name = "";
	String description = "";
	String created = "";
	String updated = "";
	/** The feed's other properties: category, language, artwork. */
	final Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * Returned as is by getTracks, so callers change the playlist itself; adding or removing
	 * tracks makes order() build a new shuffle.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaybackState playbackState = PlaybackState.Stopped;
	String activityClassName = "";
	/** -1 while no track has been chosen. */
	int currentIndex = -1;

	/** The order of a shuffled pass, made when it is first needed. */
	private int[] shuffleOrder;
	private final Random random = new Random();

	Playlist() {
	}

	/**
	 * Whether the station's arrays hold an entry that must be fetched before the list is
	 * complete: a podcast feed at a web address.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array; Source.valueOf throws IllegalArgumentException for a type
		// that names no constant.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (Source.valueOf(types[i]).isFeed() && files[i].startsWith("http")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLoggingEnabled() {
		return Log.isLoggable("Playlist", Log.DEBUG);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		// For an id "a/b/c" the folder is "a"; an id without a slash has no folder.
		int slash = id.indexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	public String getDescription() {
		return description;
	}

	public String getCreated() {
		return created;
	}

	public String getUpdated() {
		return updated;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getCategory() {
		return properties.get("category");
	}

	public String getLanguage() {
		return properties.get("language");
	}

	public String getArtwork() {
		return properties.get("artwork");
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/** The track's cache key; empty for an index out of range. */
	public String getItemUri(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : "";
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// Matched with isSameItem, not equals; the first match wins.
			if (tracks.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// With no track chosen, currentIndex is -1, and -1 is never treated as current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Reference identity, stricter than isSamePlaylist.
	 */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/** The same station's playlist, whatever its tracks: the ids match. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		// Dropped so that a SHUFFLE pass gets a fresh order starting from the current track.
		shuffleOrder = null;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * Moves the selection on in the playlist's order. At the end of a track (AUTOMATIC) one-track
	 * repeat stays, and after the last track the list wraps only with ALL_TRACKS; by hand (MANUAL)
	 * it always moves and wraps. Returns false when there is nothing to move to.
	 */
	public boolean moveToNext(AdvanceMode mode) {
		int size = tracks.size();
		if (size == 0) {
			return false;
		}
		// Applies only with a valid current track; with none chosen, repeat falls through and the
		// first track is picked.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no track chosen positionOf gives -1, so position 0 is taken.
		int position = positionOf(currentIndex) + 1;
		if (position >= size) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// a new pass: a shuffled one gets a new order that starts from the current track
			shuffleOrder = null;
			// Recomputed because order() now rebuilds with the current track first. For example,
			// when a pass wraps (MANUAL or ALL_TRACKS) in shuffle with 3 tracks and current track
			// 1 at position 2, the position becomes 3; after the rebuild track 1 sits at position
			// 0, so the position becomes 1. In track order the position stays 3 and wraps to 0.
			position = positionOf(currentIndex) + 1;
			if (position >= size) {
				position = 0;
			}
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves the selection back in the playlist's order, wrapping to the last track. */
	public boolean moveToPrevious() {
		int size = tracks.size();
		if (size == 0) {
			return false;
		}
		// Keeps the shuffle order; from position 0, or with no track chosen (-1 - 1 = -2), it
		// wraps to the last position.
		int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? size - 1 : position);
		return true;
	}

	private int trackAt(int position) {
		// Maps a position in the play order to a track index.
		return playlistMode == PlaylistMode.SHUFFLE ? order()[position] : position;
	}

	private int positionOf(int index) {
		if (playlistMode != PlaylistMode.SHUFFLE) {
			// In track order, position and index are the same; an invalid index gives -1.
			return isValidIndex(index) ? index : -1;
		}
		int[] order = order();
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int[] order() {
		int size = tracks.size();
		// Built on first use, and again whenever the track count differs from the stored order's
		// length.
		if (shuffleOrder == null || shuffleOrder.length != size) {
			shuffleOrder = new int[size];
			for (int i = 0; i < size; i++) {
				shuffleOrder[i] = i;
			}
			// A Fisher–Yates shuffle: each position from the end swaps with a random one at or
			// before it.
			for (int i = size - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int t = shuffleOrder[i];
				shuffleOrder[i] = shuffleOrder[j];
				shuffleOrder[j] = t;
			}
			// the pass starts from the current track, so every other one follows it once
			for (int i = 0; i < size; i++) {
				// Swaps the current track into position 0; with currentIndex -1 nothing matches
				// and the order stays as shuffled.
				if (shuffleOrder[i] == currentIndex) {
					shuffleOrder[i] = shuffleOrder[0];
					shuffleOrder[0] = currentIndex;
				}
			}
		}
		return shuffleOrder;
	}
}
