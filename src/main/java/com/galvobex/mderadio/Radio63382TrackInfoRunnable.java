/*
 * Shows dialog 2 for item with no fetched details: removes dialog 3, clears pendingTrackItem and
 * currentTask, sets title and description from the item, blanks artist, album, year and shoutcast
 * text, and resets the scroll to 0.
 */
package com.galvobex.mderadio;

final class Radio63382TrackInfoRunnable implements Runnable {

  final Radio63382  radio;
  final AudioItem item;

  Radio63382TrackInfoRunnable(final Radio63382 r, final AudioItem i) {
    this.radio = r;
    this.item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    radio.pendingTrackItem = null;

    radio.currentTask = null;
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
