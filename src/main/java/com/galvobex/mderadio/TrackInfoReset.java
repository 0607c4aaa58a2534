package com.galvobex.mderadio;

/**
 * Shows dialog 2 with only the item title and description; every other field is cleared.
 */
final class TrackInfoReset
    implements Runnable
{

    TrackInfoReset(Radio68226 radio68226, AudioItem audioitem)
    {
        activity = radio68226;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio68226.clearPendingTrackInfoItem(activity);
        // Here the task is cleared before the fields are set, whereas the callbacks clear it after
        // resetting the scroll offset.
        Radio68226.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        Radio68226.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio68226 activity;
    final AudioItem audioItem;
}
