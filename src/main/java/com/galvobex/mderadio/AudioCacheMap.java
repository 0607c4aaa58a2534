/*
 * Holds the cache index in a HashMap from address to CacheItem. Reads never add an entry and
 * answer from CacheItem.empty() for an unknown address, so a lookup can't grow the index; writes
 * go through entry(). File names and paths come from the address alone and need no entry.
 */
package com.galvobex.mderadio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem for each track address. The files lie in one folder on
 * the external storage. A setter adds the track's entry when it is missing; each change of a
 * track's state goes to the listener. The map travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable, without its listener. Background tasks change it too, so
 * its methods are synchronized.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
	/** No cache: AudioCacheService puts a fresh map in its place when it is created. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private so AudioCacheSaver can walk it while holding this map's lock.
	 */
	final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	/**
	 * Only for callers that already hold the lock or own a map no other thread sees, as CREATOR
	 * does.
	 */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/** The address without its scheme, each character that a file name can't hold made "_". */
	@Override
	public String getFileName(String url) {
		return url.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.galvobex.mderadio/cache").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The shared empty item must never be changed, which is why the setters use entry()
		// instead.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized CacheState getStatus(String url) {
		return getItem(url).getStatus();
	}

	@Override
	public String createFilePath(String url) {
		return new File(getCacheDirPath(), getFileName(url)).getPath();
	}

	@Override
	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public synchronized String getFilePath(String url) {
		return getItem(url).filePath;
	}

	@Override
	public synchronized boolean isCached(String url) {
		return getItem(url).isCached();
	}

	@Override
	public synchronized void setProgressState(String url, int progress, CacheState state) {
		entry(url).progress = progress;
		// The lock is reentrant, so it stays held across storing the progress and changing the
		// state.
		setStatus(url, state);
	}

	@Override
	public synchronized void setStatus(String url, CacheState state) {
		CacheItem item = entry(url);
		// Setting the same state twice stays silent, so the listener hears only real changes; it
		// is called while the lock is held.
		if (item.status != state) {
			item.status = state;
			if (listener != null) {
				listener.onStatusChanged(url, state);
			}
		}
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setFilePath(String url, String filePath) {
		entry(url).filePath = filePath;
	}

	@Override
	public synchronized void setCached(String url, boolean cached) {
		entry(url).cached = cached;
	}

	@Override
	public synchronized void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads the fields back in this very order, so the two must change
		// together; the listener is not written.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.progress);
			out.writeString(item.status.name());
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Built through entry() on a map with no listener, so rebuilding sends no
			// notifications.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				// An unknown state name throws here, as it does in the loader.
				item.status = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
