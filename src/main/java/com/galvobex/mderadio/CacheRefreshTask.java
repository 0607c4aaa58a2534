package com.galvobex.mderadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the stored files and the player
final class CacheRefreshTask extends AsyncTask
{

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // The result is true only when some cache entry changed, meaning the list should redraw.
        boolean flag;
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean flag1 = NetworkUtils.isStorageAvailable();
            boolean flag2 = NetworkUtils.isDownloadAllowed();
            if(activity.audioService != null)
            {
                // The current item counts only while the service plays this same playlist.
                // Otherwise AudioItem.empty() is used, so no row matches.
                boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioitem = flag3 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int i = activity.playlist.size();
                boolean flag4 = false;
                // The loop stops early on cancel; onPostExecute ignores the result in that case
                // anyway.
                for(int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem audioitem1 = activity.playlist.getItem(j);
                    if(audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        boolean flag5 = audioitem1.isSameItem(audioitem);
                        if(activity.cacheService.contains(s))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(s);
                            // A cached flag is cleared when storage is unavailable or the URL's
                            // cached file is missing.
                            if(cacheitem.isCached() && (!flag1 || !Radio68226.isCached(activity, s)))
                            {
                                activity.cacheService.setCached(s, false);
                                flag4 = true;
                            }
                            CacheState cachestate = cacheitem.getStatus();
                            // With a connection, a queued item starts downloading, but only if it
                            // is downloadable and its source is not live.
                            if(flag2 && cachestate == CacheState.QUEUED)
                            {
                                if(audioitem1.isDownloadable() && !audioitem1.getTrackType().isLiveStream())
                                    activity.cacheService.download(audioitem1.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag5))
                            {
                                activity.cacheService.setStatus(s, CacheState.STOPPED);
                                flag4 = true;
                            }
                        }
                        // The current item takes its state from the player: streaming, playing or
                        // paused. A stopped player leaves the state unchanged. This runs even when
                        // the cache does not contain the URL.
                        if(flag3 && flag5)
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(s, CacheState.STREAMING);
                                    flag4 = true;
                                } else
                                {
                                    activity.cacheService.setStatus(s, CacheState.PLAYING);
                                    flag4 = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(s, CacheState.PAUSED);
                                flag4 = true;
                            }
                    }
                }

                flag = flag4;
            } else
            {
                // Without an audio service, only the cached flags are checked and states are left
                // alone.
                int l = activity.playlist.size();
                boolean flag6 = false;
                for(int k = 0; k < l && !isCancelled(); k++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(k);
                    if(audioitem2 != null)
                    {
                        String s1 = audioitem2.getUri();
                        if(activity.cacheService.contains(s1) && activity.cacheService.getItem(s1).isCached() && (!flag1 || !Radio68226.isCached(activity, s1)))
                        {
                            activity.cacheService.setCached(s1, false);
                            flag6 = true;
                        }
                    }
                }

                flag = flag6;
            }
        } else
        {
            // A missing playlist or cache service means nothing changed.
            flag = false;
            if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.cacheService;
                flag = false;
            }
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // The adapter refreshes only when the task was not cancelled and something changed.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Radio68226 activity;
}
