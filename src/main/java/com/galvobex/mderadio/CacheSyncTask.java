/*
 * On a background thread, checks the audio cache entry of every Radio63379 playlist item against
 * storage and playback, and reports whether any entry was written. doInBackground reads the
 * activity's shared playlist, cacheService and audioService fields. onPostExecute then refreshes
 * the list adapter on the UI thread, but only when something changed and the task was not
 * cancelled. With no audio service, it only clears cached flags that no longer hold. With one, it
 * also restarts queued downloads, stops entries that no longer play and copies the current item's
 * playback state.
 */
package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * No constructor sets this, so it must be assigned before the task runs, or the first field
     * read in doInBackground fails.
     */
    Radio63379 radio;

    /**
     * Empty, so a cancelled run leaves the adapter alone.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] nulls) {
        // Set whenever a cached flag or status is written, and returned so onPostExecute knows
        // whether the rows need redrawing.
        boolean changed = false;

        // without a playlist and an audio cache service there is nothing to do

        if (radio.playlist == null || radio.cacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
        }

        else {
            // otherwise examine all items in the playlist

            boolean storageAvailable = NetworkUtils.isStorageAvailable();
            // Read once per run, so every item is judged against the same storage and download
            // conditions.
            boolean cacheAllowed = NetworkUtils.isDownloadAllowed();

            // Stay false and null when no audio service is bound; only the second branch fills
            // them.
            boolean isListPlaying = false;
            AudioItem playingItem = null;
            if (radio.audioService == null) {
                int cnt = radio.playlist.size();
                for (int i = 0; i < cnt; i++) {
                    // Cancellation is checked before each item, so a cancelled run stops part way
                    // and returns what it changed so far.
                    if (isCancelled())
                        break;

                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String cacheKey = item.getUri();
                        if (radio.cacheService.contains(cacheKey)) {
                            CacheItem cacheInfo = radio.cacheService.getItem(cacheKey);
                            if (cacheInfo.isCached()) {
                                // A cached entry is turned off when storage is unavailable or when
                                // its cached file is missing.
                                if (!storageAvailable || !radio.isCached(cacheKey)) {
                                    radio.cacheService.setCached(cacheKey, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            else {
                isListPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is compared instead of
                // the current item, and isListPlaying stays false, which alone keeps the state
                // sync at the end of the loop from running.
                playingItem = isListPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                int cnt = radio.playlist.size();
                for (int i = 0; i < cnt; i++) {
                    if (isCancelled())
                        break;

                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String cacheKey = item.getUri();
                    boolean isSame = item.isSameItem(playingItem);

                    if (radio.cacheService.contains(cacheKey)) {
                        CacheItem cacheInfo = radio.cacheService.getItem(cacheKey);
                        // The same rule as the branch without a service: a cached flag is cleared
                        // when storage is gone or the cached file is missing.
                        if (cacheInfo.isCached()
                        && (!storageAvailable || !radio.isCached(cacheKey))) {
                            radio.cacheService.setCached(cacheKey, false);
                            changed = true;
                        }

                        CacheState cacheState = cacheInfo.getStatus();

                        // restart queued items that are not streaming
                        if (cacheAllowed && cacheState == CacheState.QUEUED) {
                            // Of the QUEUED entries, only downloadable items that are not live
                            // streams are handed to the cache service again.
                            if (item.isDownloadable()) {
                                if (!item.getTrackType().isLiveStream()) {
                                    radio.cacheService.download(item.getUri(), false, false);
                                }
                            }
                        }

                        // stop items that are marked as playing but are no longer the current item
                        else {
                            // Reached when downloading is not allowed or the entry is not QUEUED.
                            // An entry still PLAYING or STREAMING becomes STOPPED if this list is
                            // not the one playing or the item is not the current one.
                            if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                            && (!isListPlaying || !isSame)) {
                                radio.cacheService.setStatus(cacheKey, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // keep the state of the current item in sync with the audio service
                    if (isListPlaying && isSame) {
                        // Playing is checked before paused. For the current item, changed turns
                        // true even if the status already matched, so the adapter redraws on every
                        // run while it plays or is paused. A service that does neither leaves the
                        // status as it is.
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.cacheService.setStatus(cacheKey, CacheState.STREAMING);
                            }

                            else {
                                radio.cacheService.setStatus(cacheKey, CacheState.PLAYING);
                            }

                            changed = true;
                        }

                        else if (radio.audioService.isPaused()) {
                            radio.cacheService.setStatus(cacheKey, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }

        // Boxed because AsyncTask hands the result to onPostExecute as an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object res) {
        // The rows are redrawn only when the task was not cancelled and doInBackground reported a
        // change. A run with no changes leaves the list as it is.
        Boolean changed = (Boolean)res;
        boolean killed = isCancelled();

        if (!killed && changed) {
            // The cast requires the list adapter to be a BaseAdapter; a null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
