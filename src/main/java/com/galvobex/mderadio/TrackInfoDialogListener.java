/*
 * Fills Radio63380's track dialog fields from the looked-up information for one item, then removes
 * loading dialog 3 and shows dialog 2. A null result leaves artist, album and year empty. The
 * title and description come from the item itself in both cases.
 */
package com.galvobex.mderadio;

final class TrackInfoDialogListener implements TrackInfoCallback {
    final Radio63380 radio;
    final AudioItem item;

    TrackInfoDialogListener(Radio63380 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // make sure loading dialog is dismissed
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        // set the track information
        radio.trackInfoTitle = item.getTitle();
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        }

        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // No stream status applies to this lookup, so the status text from any earlier metadata is
        // cleared.
        radio.trackInfoShoutcast =  "";
        radio.trackInfoDescription = item.getDescription();

        // show dialog
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.loadTask = null;
        radio.showDialog(2);
    }
}
