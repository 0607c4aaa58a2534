package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs on a background thread; activity must be assigned before execute, as the constructor leaves
 * it null.
 */
final class Radio63378CacheUpdateTask extends AsyncTask {
    Radio63378 activity;

    Radio63378CacheUpdateTask() {
    }

    // Brings the cache states of the playlist items in line with the player; returns whether anything changed
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Network state is read once per run, so every item is judged against the same
            // snapshot.
            boolean available = NetworkUtils.isAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // For another playlist, current is AudioItem.empty(), and the samePlaylist checks
                // below keep any entry from being treated as current.
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                // Cancellation is checked between items; changes already made stay applied.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = this.activity.playlist.get(i);
                    if (playlistItem != null) {
                        String key = playlistItem.getKey();
                        boolean isCurrent = playlistItem.isSameAs(current);
                        if (this.activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A cached flag is cleared unless the network is available and
                            // access$3100 passes for the key; each clearing counts as a change.
                            if (cacheItem.isCached() && !(available && Radio63378.access$3100(this.activity, key))) {
                                this.activity.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items start downloading only when downloads are allowed and
                            // the source is cacheable and not local; starting one is not counted
                            // as a change.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.getSource().isLocal()) {
                                    this.activity.audioCacheService.download(playlistItem.getKey(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current entry's state follows the player; a player that is neither
                        // playing nor paused leaves it unchanged.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound only cached flags are checked; play states are left alone.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = this.activity.playlist.get(i);
                    if (playlistItem != null) {
                        String key = playlistItem.getKey();
                        if (this.activity.audioCacheService.contains(key)
                                && this.activity.audioCacheService.getItem(key).isCached()
                                && !(available && Radio63378.access$3100(this.activity, key))) {
                            this.activity.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            changed = false;
        }
        // The result tells onPostExecute whether the list needs redrawing.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // Skips the redraw after cancellation or when nothing changed; the adapter may still be
        // unset.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
