/*
 * Receives the result of a track-info lookup for one item and shows it in the track info dialog.
 * Title and description come from the item; artist, album and year come from the result.
 */
package com.galvobex.mderadio;

final class Radio63378TrackLoadCallback implements TrackInfoCallback {
    final Radio63378 activity;
    final AudioItem item;

    Radio63378TrackLoadCallback(Radio63378 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is the one shown while the lookup runs (the cancel listener removes
        // it too); the track info dialog shows the result.
        this.activity.removeDialog(Radio63378.DIALOG_LOADING_TRACK_INFO);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // kept from an earlier lookup.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll offset goes back to the top, so a new dialog does not open at the previous
        // track's position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.currentLoadTask = null;
        this.activity.showDialog(Radio63378.DIALOG_TRACK_INFO);
    }
}
