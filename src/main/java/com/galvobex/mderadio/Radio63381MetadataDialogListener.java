/*
 * Receives the result of a stream metadata request for one AudioItem. It writes the title,
 * listener statistics and description into Radio63381's trackInfo fields, and the track info
 * dialog then reads those fields. Title and description always come from the item captured at
 * construction, whatever the metadata holds.
 */
package com.galvobex.mderadio;

/**
 * Fills the track info fields from stream metadata, then shows the track info dialog.
 */
final class Radio63381MetadataDialogListener implements MetadataListener {
    final Radio63381 radio;
    final AudioItem item;

    Radio63381MetadataDialogListener(Radio63381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata data) {
        // make sure loading dialog is dismissed
        radio.removeDialog(Radio63381.DIALOG_TRACK_INFO_PROGRESS);
        radio.trackInfoItem = null;

        // set the track information
        if (data == null || data == StreamMetadata.empty()) {
            // Emptiness is tested by identity with StreamMetadata.empty(); a distinct object with
            // no data takes the detailed branch.
            radio.trackInfoTitle = item.getTitle();
            // With no metadata the dialog gets no server status block.
            radio.trackInfoShoutcast = "";
        }

        else {
            // On Android this is normally "\n".
            String sep = System.getProperty("line.separator");

            // getSongTitle must not return null, because length() is called on it directly.
            if (data.getSongTitle().length() > 0) {
                // A blank line separates title and song, e.g. "Title" + sep + sep + "Song".
                radio.trackInfoTitle = item.getTitle() + sep + sep + data.getSongTitle();
            }

            else {
                // An empty song title leaves the item title alone, without separators.
                radio.trackInfoTitle = item.getTitle();
            }

            // Five lines joined by the platform line separator, with none after the last. Any
            // non-zero status reads as online.
            radio.trackInfoShoutcast = ""

                + (data.getStatus() != 0
                    ? radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline)) + sep

                + radio.getString(R.string.metadata_current_listeners,
                    data.getCurrentListeners(), data.getUniqueListeners()) + sep

                + radio.getString(R.string.metadata_peak_listeners, data.getPeakListeners()) + sep

                + radio.getString(R.string.metadata_max_listeners, data.getMaxListeners()) + sep

                + radio.getString(R.string.metadata_bitrate, data.getBitrate());
        }

        // Metadata gives no artist, album or year, so blanks replace values from an earlier
        // dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description comes from the item in both branches, never from the metadata.
        radio.trackInfoDescription = item.getDescription();

        // show dialog
        radio.trackInfoScrollY = 0;
        // All fields are set before the dialog is shown, so it reads this item's values.
        radio.showingTrackInfo = true;
        radio.pendingTask = null;
        radio.showDialog(Radio63381.DIALOG_TRACK_INFO);
    }
}
