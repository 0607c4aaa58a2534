/*
 * Shows the track-info dialog for item without fetched details: removes the progress dialog,
 * clears trackInfoItem and pendingTask, takes title and description from the item, blanks artist,
 * album, year and shoutcast text, and resets the scroll position to the top.
 */
package com.galvobex.mderadio;

final class Radio63381TrackInfoRunnable implements Runnable {

  final Radio63381  radio;
  final AudioItem item;

  Radio63381TrackInfoRunnable(final Radio63381 r, final AudioItem item) {
    this.radio = r;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(Radio63381.DIALOG_TRACK_INFO_PROGRESS);

    radio.trackInfoItem = null;

    radio.pendingTask = null;
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;
    radio.showDialog(Radio63381.DIALOG_TRACK_INFO);

  }
}
