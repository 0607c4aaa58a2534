package com.galvobex.mderadio;

final class Radio63382TrackCallback implements TrackInfoCallback {

  final Radio63382  radio;
  final AudioItem item;

  Radio63382TrackCallback(Radio63382 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio63382.access$4200(radio);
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
    Radio63382.access$4600(radio);
    // The flag is raised before the dialog is shown. Both dismiss listeners lower it again.
    radio.metadataDialogShowing = true;
    Radio63382.access$5000(radio);
    radio.showDialog(2);
  }
}
