/*
 * Handles the fetched info for item: removes the progress dialog, clears trackInfoItem and
 * pendingTask, copies artist, album and year from the result or blanks all three when it is null,
 * takes title and description from the item, and shows the track-info dialog.
 */
package com.galvobex.mderadio;

final class Radio63381TrackCallback implements TrackInfoCallback {

  final Radio63381  radio;
  final AudioItem item;

  Radio63381TrackCallback(Radio63381 r, AudioItem item) {
    radio = r;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(Radio63381.DIALOG_TRACK_INFO_PROGRESS);
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.getTitle();
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.getArtist();
      radio.trackInfoAlbum = trackInfo.getAlbum();
      radio.trackInfoYear = trackInfo.getYear();
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTask = null;
    radio.showDialog(Radio63381.DIALOG_TRACK_INFO);
  }
}
