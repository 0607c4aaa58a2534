/*
 * Shows the track info dialog from the item's own title and description only. It closes the
 * loading dialog, clears the pending item and load task, blanks artist, album, year and shoutcast,
 * and resets the scroll to the top. All fields are set before showDialog is called.
 */
package com.galvobex.mderadio;

final class Radio63378TrackInfoShower implements Runnable {
    final Radio63378 activity;
    final AudioItem item;

    Radio63378TrackInfoShower(Radio63378 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio63378.DIALOG_LOADING_TRACK_INFO);
        this.activity.pendingTrackInfoItem = null;
        this.activity.currentLoadTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Radio63378.DIALOG_TRACK_INFO);
    }
}
