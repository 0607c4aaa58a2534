package com.galvobex.mderadio;

final class Radio63381TrackInfoRunnable implements Runnable {

  final Radio63381  radio;
  final AudioItem item;

  Radio63381TrackInfoRunnable(final Radio63381 r, final AudioItem i) {
    this.radio = r;
    this.item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    Radio63381.access$4200(radio);

    Radio63381.access$5000(radio);
    // Only title and description come from the item. Every other field is blanked so earlier
    // metadata is not shown.
    radio.metadataTitle = item.getTitle();
    radio.metadataArtist = "";
    radio.metadataAlbum = "";
    radio.metadataDetails = "";
    radio.metadataStatus = "";
    radio.metadataDescription = item.getDescription();
    Radio63381.access$4600(radio);

    radio.metadataDialogShowing = true;
    radio.showDialog(2);

  }
}
