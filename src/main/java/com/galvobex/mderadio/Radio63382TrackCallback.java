/*
 * Fills the track-info fields for item from the fetched result and shows dialog 2, after removing
 * dialog 3 and clearing pendingTrackItem and currentTask; title and description always come from
 * the item, and the shoutcast text is emptied.
 */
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
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.getTitle();
    // A null result blanks artist, album and year, so no values from a previously shown item
    // remain.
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
    // Reset to 0 so a later Radio63382ScrollRunnable run scrolls its view to the top.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.currentTask = null;
    radio.showDialog(2);
  }
}
