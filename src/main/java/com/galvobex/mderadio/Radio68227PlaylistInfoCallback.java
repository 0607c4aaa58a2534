/*
 * Runs once the lookup finishes. It closes the looking-up dialog and clears the pending item
 * before writing any field, and clears the current lookup task only after the fields and scroll
 * offset are set.
 */
package com.galvobex.mderadio;

/**
 * Fills the track info fields from looked-up TrackInfo for one playlist item, then shows the stream info dialog.
 */
final class Radio68227PlaylistInfoCallback
    implements TrackInfoCallback
{

    Radio68227PlaylistInfoCallback(Radio68227 radio68227, AudioItem audioitem)
    {
        activity = radio68227;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Radio68227.DIALOG_LOOKING_UP_ARTIST);
        Radio68227.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = audioItem.getTitle();
        // A null TrackInfo empties artist, album and year instead of keeping the values left on
        // the activity by an earlier item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream text is emptied so details left by a metadata lookup do not show with this
        // item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        Radio68227.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Radio68227.clearCurrentLookupTask(activity);
        activity.showDialog(Radio68227.DIALOG_STREAM_INFO);
    }

    final Radio68227 activity;
    final AudioItem audioItem;
}
