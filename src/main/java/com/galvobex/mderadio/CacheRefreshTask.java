/*
 * Walks the activity's playlist on a worker thread and corrects each item's entry in the cache
 * service. Back on the UI thread, it tells the list adapter to redraw if anything changed. With
 * the audio service bound, it also resets stale PLAYING or STREAMING entries to STOPPED, starts
 * QUEUED downloads when allowed, and writes the live play state of the service's current item.
 * Without the audio service, only the cached flags are checked. The Boolean returned by
 * doInBackground is what onPostExecute reads to decide on the redraw.
 */
package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the stored files and the player
final class CacheRefreshTask extends AsyncTask
{

    /**
     * The activity field is left null here and must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean result;
        // Both the playlist and the cache service are needed; if either is null, nothing is
        // checked and the result is false.
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean storageAvailable = NetworkUtils.isStorageAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if(activity.audioService != null)
            {
                // An item counts as current only when the activity shows the same playlist the
                // service plays; otherwise the current item is AudioItem.empty(), and each item is
                // compared against that instead.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                boolean changed = false;
                // isCancelled is checked before each item, so a cancel stops the walk partway,
                // with only the changes made so far.
                for(int j = 0; j < count && !isCancelled(); j++)
                {
                    AudioItem item = activity.playlist.getItem(j);
                    if(item != null)
                    {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameItem(currentItem);
                        if(activity.cacheService.contains(uri))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            // A cached flag is cleared when storage is unavailable or the URL's
                            // cached file is missing.
                            if(cacheitem.isCached() && (!storageAvailable || !Radio68226.isCached(activity, uri)))
                            {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getStatus();
                            // A queued entry is started only when downloads are allowed and the
                            // item is downloadable and not a live stream; starting it does not set
                            // changed, so it alone causes no redraw.
                            if(downloadAllowed && cachestate == CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.getTrackType().isLiveStream())
                                    activity.cacheService.download(item.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A PLAYING or STREAMING state left on an item that is not the
                                // service's current one, or that belongs to another playlist, is
                                // cleared here.
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs even when the cache service has no entry for the URI. While the
                        // current item plays, changed is set on every pass, so each uncancelled
                        // run during playback ends in a redraw. A current item that is neither
                        // playing nor paused keeps its status.
                        if(samePlaylist && isCurrent)
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                }

                result = changed;
            } else
            {
                int count = activity.playlist.size();
                boolean changed = false;
                for(int k = 0; k < count && !isCancelled(); k++)
                {
                    AudioItem item = activity.playlist.getItem(k);
                    if(item != null)
                    {
                        String uri = item.getUri();
                        if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).isCached() && (!storageAvailable || !Radio68226.isCached(activity, uri)))
                        {
                            activity.cacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                }

                result = changed;
            }
        } else
        {
            result = false;
            if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.cacheService;
                result = false;
            }
        }
        return new Boolean(result);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Radio68226 activity;
}
