/*
 * Collects a playlist's fields into one Playlist instance through chained setters; build() then
 * replaces each feed track with the episodes read from its RSS feed over HTTP. The setters that
 * skip null keep values already present, and readChannel fills only fields that are still empty,
 * so seeded values outrank the feed's. The volatile state is the only thing shared across threads:
 * cancel() sets it, and build() and the parse loop check it between steps. build() returns the
 * same instance the setters filled.
 */
package com.galvobex.mderadio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a Playlist. The screens build one from their settings and their station's arrays; the
 * playlist managers seed one with the current playlist's properties and the arrays, and build()
 * then fetches each podcast feed entry and puts the feed's episodes in its place. cancel() may
 * come from another thread while build() runs; a cancelled or failed build returns null.
 */
public final class PlaylistBuilder {
	/**
	 * Matches a run of exactly four digits between word boundaries: in "x 12345 1234" the
	 * five-digit run is skipped and 1234 is taken.
	 */
	private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

	private final Playlist playlist = new Playlist();
	/**
	 * Volatile because cancel() runs on a different thread from build().
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * The Context is not kept; id and name stay empty.
	 */
	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder(String id, String name) {
		playlist.id = id != null ? id : "";
		playlist.name = name != null ? name : "";
	}

	public PlaylistBuilder setId(String id) {
		playlist.id = id;
		return this;
	}

	public PlaylistBuilder setName(String name) {
		if (name != null) {
			playlist.name = name;
		}
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		if (description != null) {
			playlist.description = description;
		}
		return this;
	}

	public PlaylistBuilder setCreated(String created) {
		if (created != null) {
			playlist.created = created;
		}
		return this;
	}

	public PlaylistBuilder setUpdated(String updated) {
		if (updated != null) {
			playlist.updated = updated;
		}
		return this;
	}

	/**
	 * Later keys overwrite earlier ones, so the map passed last wins.
	 */
	public PlaylistBuilder addProperties(Map<String, String> properties) {
		if (properties != null) {
			playlist.properties.putAll(properties);
		}
		return this;
	}

	public PlaylistBuilder setCategory(String category) {
		return setProperty("category", category);
	}

	public PlaylistBuilder setLanguage(String language) {
		return setProperty("language", language);
	}

	public PlaylistBuilder setArtwork(String artwork) {
		return setProperty("artwork", artwork);
	}

	private PlaylistBuilder setProperty(String key, String value) {
		if (value != null) {
			playlist.properties.put(key, value);
		}
		return this;
	}

	public PlaylistBuilder addTracks(List<AudioItem> tracks) {
		if (tracks != null) {
			playlist.tracks.addAll(tracks);
		}
		return this;
	}

	/**
	 * Adds one track per entry of the four parallel arrays; a type names a Source constant.
	 */
	public PlaylistBuilder addTrackResources(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Stops at the shorter of files and types; missing titles and descriptions become empty,
		// and album, artist and year start empty.
		for (int i = 0; i < files.length && i < types.length; i++) {
			playlist.tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "", Source.valueOf(types[i]), "", "", ""));
		}
		return this;
	}

	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return addTrackResources(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	public PlaylistBuilder setExpansionMode(ExpansionMode mode) {
		playlist.expansionMode = mode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		// Goes through Playlist.setPlaylistMode, which also drops any shuffle order.
		playlist.setPlaylistMode(mode);
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	public PlaylistBuilder setActivityClassName(String className) {
		playlist.activityClassName = className;
		return this;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Expands every feed entry into its episodes and returns the playlist, or null when the build
	 * was cancelled or a feed could not be fetched.
	 */
	public Playlist build() {
		// A cancel before the build starts returns null without any network use.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		// Collected separately, so the playlist's tracks stay as seeded until every feed has been
		// read: [file A, feed F with two episodes, file B] becomes [A, F1, F2, B].
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (AudioItem track : playlist.tracks) {
			if (!track.getTrackType().isFeed()) {
				tracks.add(track);
			} else if (!fetchFeed(track.getUri(), tracks)) {
				// Keeps CANCELLED rather than FAILED when the fetch stopped because of a cancel.
				if (!isCancelled()) {
					state = TaskState.FAILED;
				}
				return null;
			}
			// Checked after every track, so a cancel takes effect between feeds.
			if (isCancelled()) {
				return null;
			}
		}
		playlist.tracks.clear();
		playlist.tracks.addAll(tracks);
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Reads an RSS feed: the channel fills the playlist's properties that are still empty (a
	 * value carried over from the current playlist wins), and each item with an enclosure becomes
	 * a REMOTE_FILE track.
	 */
	private boolean fetchFeed(String address, List<AudioItem> tracks) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			// Fifteen seconds each for connecting and for every read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 counts as failure and fails the whole build.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// prefixed names, such as itunes:author, are read as they stand
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				readChannel(parser, tracks);
			} finally {
				in.close();
			}
			// A parse cut short by cancel() counts as a failed fetch.
			return !isCancelled();
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void readChannel(XmlPullParser parser, List<AudioItem> tracks) throws XmlPullParserException, IOException {
		String channelTitle = "";
		// Null outside an item; while it is set, the tags read fill the item instead of the
		// channel.
		String[] item = null;	// title, description, author, date, enclosure
		boolean inImage = false;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
			if (event == XmlPullParser.END_TAG) {
				if ("item".equals(parser.getName()) && item != null) {
					// Items with no enclosure URL are dropped.
					if (item[4].length() > 0) {
						Matcher year = YEAR.matcher(item[3]);
						// The channel title goes in as album, the author as artist, and the year
						// comes from pubDate, empty when nothing matches.
						tracks.add(new AudioItem(item[4], item[0], item[1], Source.REMOTE_FILE,
								channelTitle, item[2], year.find() ? year.group(1) : ""));
					}
					item = null;
				} else if ("image".equals(parser.getName())) {
					inImage = false;
				}
				// Other end tags are skipped; nextText has already consumed the end tags of the
				// fields it reads.
				continue;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("item".equals(tag)) {
				item = new String[] { "", "", "", "", "" };
			} else if (item != null) {
				if ("title".equals(tag)) {
					item[0] = parser.nextText().trim();
				} else if ("description".equals(tag)) {
					item[1] = parser.nextText().trim();
				} else if ("itunes:author".equals(tag)) {
					item[2] = parser.nextText().trim();
				} else if ("pubDate".equals(tag)) {
					item[3] = parser.nextText().trim();
				} else if ("enclosure".equals(tag)) {
					String url = parser.getAttributeValue(null, "url");
					item[4] = url != null ? url : "";
				}
			} else if ("image".equals(tag)) {
				inImage = true;
			} else if ("title".equals(tag) && !inImage) {
				// Kept even when the name is seeded, to serve as the album of the items that
				// follow; items before the channel title get an empty album.
				channelTitle = parser.nextText().trim();
				if (playlist.name.length() == 0) {
					playlist.name = channelTitle;
				}
			} else if ("description".equals(tag) && !inImage) {
				String value = parser.nextText().trim();
				if (playlist.description.length() == 0) {
					playlist.description = value;
				}
			} else if ("pubDate".equals(tag)) {
				String value = parser.nextText().trim();
				if (playlist.created.length() == 0) {
					playlist.created = value;
				}
			} else if ("lastBuildDate".equals(tag)) {
				String value = parser.nextText().trim();
				if (playlist.updated.length() == 0) {
					playlist.updated = value;
				}
			} else if ("category".equals(tag) || "language".equals(tag)) {
				String value = parser.nextText().trim();
				// The first value wins, whether seeded or from an earlier tag of the same name.
				if (!playlist.properties.containsKey(tag)) {
					setProperty(tag, value);
				}
			} else if ("itunes:image".equals(tag) || ("url".equals(tag) && inImage)) {
				// itunes:image gives its href attribute and an image's url gives its text; a null
				// href sets nothing, so a later tag can still fill artwork.
				String art = "url".equals(tag) ? parser.nextText().trim() : parser.getAttributeValue(null, "href");
				if (!playlist.properties.containsKey("artwork")) {
					setArtwork(art);
				}
			}
		}
	}
}
