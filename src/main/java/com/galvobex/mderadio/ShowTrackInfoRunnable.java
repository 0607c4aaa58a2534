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
        Radio63380.access$4200(radio);

        // show the dialog
        Radio63380.access$5000(radio);
        // Fallback with only title and detail. Every other field is blanked so nothing lingers
        // from the previous item.
        radio.trackTitle = item.getTitle();
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDetail = item.getDetail();
        Radio63380.access$4600(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
