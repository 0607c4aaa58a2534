package com.galvobex.mderadio;

final class Radio63381TrackCallback implements TrackInfoCallback {

  final Radio63381  radio;
  final AudioItem item;

  Radio63381TrackCallback(Radio63381 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio63381.access$4200(radio);
    radio.metadataTitle = item.getTitle();
    // A null result blanks artist, album and details, so no values from a previously shown item
    // remain.
    if (trackInfo != null) {
      radio.metadataArtist = trackInfo.getArtist();
      radio.metadataAlbum = trackInfo.getAlbum();
      radio.metadataDetails = trackInfo.getDetails();
    }
    else {
      radio.metadataArtist = "";
      radio.metadataAlbum = "";
      radio.metadataDetails = "";
    }

    radio.metadataStatus = "";
    radio.metadataDescription = item.getDescription();
    Radio63381.access$4600(radio);
    // The flag is raised before the dialog is shown. Both dismiss listeners lower it again.
    radio.metadataDialogShowing = true;
    Radio63381.access$5000(radio);
    radio.showDialog(2);
  }
}
