package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache entries in line with the playlist and playback state on a worker thread. The result
 * is true when an entry changed, so the list gets redrawn.
 */
final class Radio63382CacheSyncTask extends AsyncTask {

  Radio63382 radio;

  @Override
  protected final Object doInBackground(final Object[] params) {
    boolean rebuild = false;

    // Without a playlist or cache service there is nothing to sync, and the result is false.
    if ((radio.playlist == null) || (radio.audioCacheService == null)) {
      return new Boolean(rebuild);
    }

    final boolean storageAvailable = NetworkUtils.isStorageAvailable();

    final boolean autoDownload = NetworkUtils.isDownloadAllowed();

    // if audio service is connected
    if (radio.audioService != null) {
      // determine if audio service is currently playing this playlist
      final boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
      AudioItem startedItem;
      if (isPlayingPlaylist) {
        startedItem = radio.audioService.getCurrentItem();
      }
      else {
        startedItem = AudioItem.empty();
      }

      final int count = radio.playlist.size();
      // isCancelled is checked on every item, so cancelling stops the scan early. Null items are
      // skipped.
      for (int i = 0; (i < count) && (!isCancelled()); i++) {
        final AudioItem audioItem = radio.playlist.getItem(i);
        if (audioItem == null) {
          continue;
        }

        final String cacheKey = audioItem.getUri();

        final boolean isStartedItem = audioItem.isSameItem(startedItem);

        // if cache item is in cache
        if (radio.audioCacheService.contains(cacheKey)) {
          final CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
          // if cache is currently marked Cached
          if (cacheItem.isCached()) {
            // The cached flag is cleared unless storage is available and the track's cached file
            // exists.
            if (!((storageAvailable) && (radio.isCached(cacheKey)))) {
              radio.audioCacheService.setCached(cacheKey, false);
              rebuild = true;
            }
          }

          final CacheState cacheStatus = cacheItem.getStatus();
          // if cache status is currently set to Queued
          if ((autoDownload) && (cacheStatus == CacheState.QUEUED)) {
            // A queued item only starts downloading when it is downloadable and not local. This
            // alone never marks a rebuild.
            if (audioItem.isDownloadable()) {
              if (!audioItem.getTrackType().isLocal()) {
                radio.audioCacheService.download(audioItem.getUri(), false, false);
              }
            }
          }
          // if cache status is set to Playing or Streaming,
          else if ((cacheStatus == CacheState.PLAYING) || (cacheStatus == CacheState.STREAMING)) {
            // if not currently playing, set to stopped
            if ((!isPlayingPlaylist) || (!isStartedItem)) {
              // A Playing or Streaming mark is reset to Stopped on every item except the current
              // one of the playlist being played.
              radio.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
              rebuild = true;
            }
          }
        }

        // if audio service is playing, refresh the playing/streaming/paused state of the cache
        if (isPlayingPlaylist && isStartedItem) {
          // if audio item is playing,
          if (radio.audioService.isPlaying()) {
            // if this track is streaming, set cache streaming state
            if (radio.audioService.isStreaming()) {
              // These set rebuild even when the status already held this value, so the list is
              // redrawn on every pass while playing or paused.
              radio.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
              rebuild = true;
            }
            // if this track is playing from disk, set cach playing state
            else {
              radio.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
              rebuild = true;
            }
          }
          // if paused
          else if (radio.audioService.isPaused()) {
            radio.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
            rebuild = true;
          }
        }

      }
    }
    // if audio service isn't connected, scan list and sync cache
    else {
      final int count = radio.playlist.size();
      for (int i = 0; (i < count) && (!isCancelled()); i++) {
        final AudioItem audioItem = radio.playlist.getItem(i);
        if (audioItem == null) {
          continue;
        }
        final String cacheKey = audioItem.getUri();

        final boolean isCached = (radio.audioCacheService.contains(cacheKey)) && (radio.audioCacheService.getItem(cacheKey).isCached());

        if (!isCached) {
          continue;
        }

        // Same rule as with the service connected. Status marks are left untouched on this path.
        if (!((storageAvailable) && (radio.isCached(cacheKey)))) {
          radio.audioCacheService.setCached(cacheKey, false);
          rebuild = true;
        }
      }

    }
    return new Boolean(rebuild);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(final Object obj) {
    final Boolean result  = (Boolean) obj;
    // A cancelled task never touches the adapter, even if its scan finished.
    if (!isCancelled()) {
      if (result) {
        final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
