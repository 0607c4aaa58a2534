/*
 * Runs in the background over every playlist item and brings the cache service's per-item state in
 * line with storage, download permission and the player. If anything changed, it then refreshes
 * the list on the UI thread. doInBackground returns a Boolean that onPostExecute reads. The
 * activity field must be assigned before the task runs.
 */
package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio63378CacheUpdateTask extends AsyncTask {
    Radio63378 activity;

    Radio63378CacheUpdateTask() {
    }

    // Brings the cache states of the playlist items in line with the player; returns whether anything changed
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and the list is not refreshed.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Storage and network state are read once per run, so every item is judged against
            // the same snapshot.
            boolean available = NetworkUtils.isStorageAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the player holds a different playlist, no item here counts as current, so
                // any playing state left on these items is stopped.
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                // Checking isCancelled on each pass lets a cancel end the loop early;
                // onPostExecute then ignores the partial result.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = this.activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String key = playlistItem.getUri();
                        boolean isCurrent = playlistItem.isSameItem(current);
                        if (this.activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A cached flag is cleared unless storage is available and the
                            // track's cached file exists; each clearing counts as a change.
                            if (cacheItem.isCached() && !(available && this.activity.isTrackCached(key))) {
                                this.activity.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getStatus();
                            // A queued item starts a download only if downloads are allowed and
                            // the track is downloadable and not local; a queued item never reaches
                            // the stop branch.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(playlistItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the cache holds the key. It counts as a change
                        // on every pass while the item plays or is paused, so the list refreshes
                        // each run in that state.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the cached-flag rule above is applied.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = this.activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String key = playlistItem.getUri();
                        if (this.activity.audioCacheService.contains(key)
                                && this.activity.audioCacheService.getItem(key).isCached()
                                && !(available && this.activity.isTrackCached(key))) {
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
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task or an unchanged result skips the refresh; otherwise
        // notifyDataSetChanged redraws the rows from the updated cache states.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
