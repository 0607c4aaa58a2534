/*
 * Reads three tags once, in the constructor, and keeps them as immutable strings. The retriever
 * can therefore be released or pointed at another source afterwards without changing this object.
 */
package com.galvobex.mderadio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as the platform's metadata reader finds them. A tag the file lacks is
 * an empty string.
 */
final class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;

	/** Reads the tags of the retriever's current data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata returns null for a missing tag. Mapping that to an empty string lets
		// callers use the getters without null checks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
