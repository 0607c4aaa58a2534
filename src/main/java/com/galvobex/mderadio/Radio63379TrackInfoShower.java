/*
 * Opens the track info dialog using only the item's title and description. It removes the loading
 * dialog, clears pendingItem and infoTask, empties artist, album, year and shoutcast, and zeroes
 * the scroll offset. All of this happens before showDialog.
 */
package com.galvobex.mderadio;

final class Radio63379TrackInfoShower implements Runnable {
    final Radio63379 activity;
    final AudioItem item;

    Radio63379TrackInfoShower(Radio63379 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio63379.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingItem = null;
        this.activity.infoTask = null;
        this.activity.trackTitle = this.item.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.getDescription();
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Radio63379.DIALOG_TRACK_INFO);
    }
}
