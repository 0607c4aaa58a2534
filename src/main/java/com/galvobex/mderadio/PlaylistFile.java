/*
 * Serialises a Playlist to a private app file as a JSON object with a timestamp and a playlist
 * member, and parses such a file back into a new Playlist. load() reads the whole file into memory
 * and then parses it, checking for a cancel before each of the two steps; readPlaylist then
 * returns what was loaded, or the playlist given to the constructor. Only the fields toJson writes
 * survive: playbackState and the shuffle order aren't saved, so a loaded playlist starts Stopped
 * with a fresh order.
 */
package com.galvobex.mderadio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Saves a playlist as JSON in the app's files, stamped with the time of saving, and loads it
 * back. A missing file throws FileNotFoundException; a file that can't be read or parsed throws
 * IOException and leaves the state FAILED. The state may be set to CANCELLED from another
 * thread, which stops a load before it parses.
 */
public final class PlaylistFile {
	/**
	 * Volatile so that a cancel from another thread is seen between load's steps.
	 */
	volatile TaskState state = TaskState.PENDING;
	/** When the loaded playlist was saved, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * The Context is unused; the result is null until a load succeeds when the object was built
	 * without a playlist.
	 */
	public Playlist readPlaylist(Context context) {
		return playlist;
	}

	public void load(Context context, String filename) throws IOException {
		// Returns without an exception, so callers must check isCancelled to tell this apart from
		// a finished load.
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			// Read in 8 KB chunks until read() reports the end of the stream with -1.
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		} finally {
			in.close();
		}
		// Cancelled during the read: the bytes are dropped, and the playlist and timestamp stay as
		// they were.
		if (isCancelled()) {
			return;
		}
		try {
			// Decoded as UTF-8, the charset that save writes.
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
			playlist = fromJson(json.getJSONObject("playlist"));
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Not a playlist file: " + filename, e);
		} catch (IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException("Not a playlist file: " + filename, e);
		}
	}

	public void save(Context context, String filename) throws IOException {
		// No cancel check here, so a save always runs.
		state = TaskState.RUNNING;
		try {
			JSONObject json = new JSONObject();
			json.put("timestamp", System.currentTimeMillis());
			json.put("playlist", toJson(playlist));
			// MODE_PRIVATE without append replaces an existing file.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Can't write " + filename, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("name", playlist.name);
		json.put("description", playlist.description);
		json.put("created", playlist.created);
		json.put("updated", playlist.updated);
		json.put("properties", new JSONObject(playlist.properties));
		json.put("expansionMode", playlist.expansionMode.name());
		json.put("playlistMode", playlist.playlistMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("activityClassName", playlist.activityClassName);
		// Saved as is, so -1 survives for a playlist with no track chosen.
		json.put("currentIndex", playlist.currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.tracks) {
			JSONObject track = new JSONObject();
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("source", item.getTrackType().name());
			track.put("album", item.getAlbum());
			track.put("artist", item.getArtist());
			track.put("year", item.getYear());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		// getString throws JSONException for a missing key, so a file lacking any field that
		// toJson writes fails to load.
		playlist.id = json.getString("id");
		playlist.name = json.getString("name");
		playlist.description = json.getString("description");
		playlist.created = json.getString("created");
		playlist.updated = json.getString("updated");
		JSONObject properties = json.getJSONObject("properties");
		for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
			String key = keys.next();
			playlist.properties.put(key, properties.getString(key));
		}
		playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.activityClassName = json.getString("activityClassName");
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// Arguments come in the order toJson writes them: uri, title, description, source,
			// album, artist, year.
			playlist.tracks.add(new AudioItem(track.getString("uri"), track.getString("title"),
					track.getString("description"), Source.valueOf(track.getString("source")),
					track.getString("album"), track.getString("artist"), track.getString("year")));
		}
		return playlist;
	}
}
