/*
 * Handles a finished track-info lookup for one item by filling the dialog texts and opening the
 * track info dialog. The title and description come from the item; artist, album and year come
 * from the lookup.
 */
package com.galvobex.mderadio;

final class Radio63379TrackLoadCallback implements TrackInfoCallback {
    final Radio63379 activity;
    final AudioItem item;

    Radio63379TrackLoadCallback(Radio63379 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is the one shown while the lookup runs (the cancel listener removes
        // it too); the track info dialog shows the result.
        this.activity.removeDialog(Radio63379.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.getTitle();
        // A null lookup result still opens the dialog, with artist, album and year emptied rather
        // than left from an earlier track.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.getArtist();
            this.activity.trackAlbum = trackInfo.getAlbum();
            this.activity.trackYear = trackInfo.getYear();
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.getDescription();
        // The saved scroll offset is reset, so the new dialog starts at the top.
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(Radio63379.DIALOG_TRACK_INFO);
    }
}
