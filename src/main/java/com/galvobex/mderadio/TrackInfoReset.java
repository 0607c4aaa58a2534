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
        Radio68226.access$4200(activity);
        // Here access$5000 runs before the fields are set, whereas the callbacks run it after
        // access$4600.
        Radio68226.access$5000(activity);
        activity.trackInfoTitle = audioItem.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.getDescription();
        Radio68226.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio68226 activity;
    final AudioItem audioItem;
}
