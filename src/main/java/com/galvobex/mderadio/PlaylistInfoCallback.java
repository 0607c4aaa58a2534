/*
 * Takes the track info looked up for one audio item, closes dialog 3, clears the pending item,
 * fills the activity's track-info fields and shows dialog 2. A null TrackInfo leaves artist, album
 * and year empty. Title and description always come from the item, and the stream text is always
 * emptied.
 */
package com.galvobex.mderadio;

final class PlaylistInfoCallback
    implements TrackInfoCallback
{

    PlaylistInfoCallback(Radio68226 radio68226, AudioItem audioitem)
    {
        activity = radio68226;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio68226.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = audioItem.getTitle();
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        Radio68226.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Radio68226.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }

    final Radio68226 activity;
    final AudioItem audioItem;
}
