/*
 * Turns stream metadata for item into track-info fields and shows dialog 2: it removes dialog 3,
 * clears pendingTrackItem and currentTask, builds the title and a status text from the metadata,
 * and resets the scroll to the top.
 */
package com.galvobex.mderadio;

final class Radio63382ListenerInfoCallback implements MetadataListener {

  final Radio63382  radio;
  final AudioItem item;

  Radio63382ListenerInfoCallback(Radio63382 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void onMetadata(StreamMetadata listenerInfo) {
    radio.removeDialog(3);

    radio.pendingTrackItem = null;

    // Both null and the empty() value take the plain branch, which shows only the title and an
    // empty status.
    if ((listenerInfo != null) && (listenerInfo != StreamMetadata.empty())) {
      String lineBreak = System.getProperty("line.separator");

      String summary;
      // With a song title, item title and song are split by a blank line: item "Station A" and
      // song "Song B" give "Station A", two separators, then "Song B".
      if (listenerInfo.getSongTitle().length() > 0) {
        summary = item.getTitle() + lineBreak + lineBreak + listenerInfo.getSongTitle();
      }
      else {
        summary = item.getTitle();
      }

      radio.trackInfoTitle = summary;

      Object[] listenerArgs = { Integer.valueOf(listenerInfo.getCurrentListeners()), Integer.valueOf(listenerInfo.getUniqueListeners()) };
      // Five lines: online for any non-zero status and offline for 0, then current and unique
      // listeners in one formatted string, then peak, max and bitrate.
      radio.trackInfoShoutcast = (((listenerInfo.getStatus() != 0) ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + lineBreak + radio.getString(R.string.metadata_current_listeners, listenerArgs) + lineBreak + radio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(listenerInfo.getPeakListeners()) }) + lineBreak + radio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(listenerInfo.getMaxListeners()) }) + lineBreak + radio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(listenerInfo.getBitrate()) }));
    }
    else {
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoShoutcast = "";
    }

    // Stream info carries no artist, album or year, so these are always blanked.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";

    radio.trackInfoDescription = item.getDescription();

    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;
    radio.currentTask = null;
    radio.showDialog(2);
  }
}
