/*
 * Shows the track information dialog for one item using only its title and description, after
 * removing loading dialog 3. All other fields and the scroll offset are reset, so nothing from an
 * earlier item remains.
 */
package com.galvobex.mderadio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio63380 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio63380 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // make sure the loading dialog is dismissed
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        // show the dialog
        radio.loadTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
