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
        Radio63380.access$4200(radio);

        // set the track information
        radio.trackTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank instead of left
        // over from an earlier item.
        if (info != null) {
            radio.trackArtist = info.getArtist();
            radio.trackAlbum = info.getAlbum();
            radio.trackYear = info.getYear();
        }

        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        // Shoutcast text is cleared so none lingers from a metadata dialog.
        radio.trackShoutcast =  "";
        radio.trackDetail = item.getDetail();

        // show dialog
        Radio63380.access$4600(radio);
        radio.showingTrackInfo = true;
        Radio63380.access$5000(radio);
        radio.showDialog(2);
    }
}
