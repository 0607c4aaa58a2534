/*
 * An immutable track description: the constructor turns each null text into "", so its text
 * getters never return null, and the Source decides how the track is fetched and shown. isSameItem
 * compares tracks by URI and source only, ignoring titles and tags, while parcelling keeps every
 * field.
 */
package com.galvobex.mderadio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is the track's key everywhere: a file name under the
 * playlist's asset folder for an ASSET, an address for the others. Intents and saved state carry
 * it as a Parcelable.
 */
public final class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final Source source;
	private final String album;
	private final String artist;
	private final String year;

	public AudioItem(String uri, String title, String description, Source source,
			String album, String artist, String year) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.source = source;
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
	}

	/** The item that stands for "no track": it matches no other item. */
	public static AudioItem empty() {
		// Its empty URI makes it unequal to everything in isSameItem, itself included.
		return new AudioItem("", "", "", Source.REMOTE_FILE, "", "", "");
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Source getTrackType() {
		return source;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Whether a file can be fetched into the audio cache: only remote files, not streams. */
	public boolean isDownloadable() {
		return source == Source.REMOTE_FILE;
	}

	/**
	 * Whether the now-playing and share texts carry the address: a bundled asset's file name
	 * means nothing to anybody else.
	 */
	public boolean shouldShowUri() {
		return source != Source.ASSET;
	}

	public boolean isSameItem(AudioItem other) {
		// An empty URI never matches, and the source must agree too: an ASSET and a REMOTE_FILE
		// both named "a.mp3" are different tracks.
		return other != null && uri.length() > 0 && uri.equals(other.uri) && source == other.source;
	}

	/** Null-safe: two nulls are the same (no track), a null and an item are not. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null and an item with an empty URI are also different, since the item's check fails on
		// null.
		return a == null ? b == null : a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads in this same order, taking the source back by its name, so field
		// order and enum names must stay in step.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
