/*
 * Runs on the main thread when a StreamInfoTask finishes. It closes the loading dialog, clears the
 * pending request and fills the activity's track info fields, then shows the track info dialog,
 * which reads those fields. A null or empty result leaves only the item's title. Otherwise the
 * song title and the Shoutcast figures are joined to it with line separators.
 */
package com.galvobex.mderadio;

/**
 * Fills Radio63378's info dialog from a live stream's metadata for the given item.
 */
final class StreamInfoCallback implements MetadataListener {
    final Radio63378 activity;
    final AudioItem item;

    StreamInfoCallback(Radio63378 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.activity.removeDialog(Radio63378.DIALOG_LOADING_TRACK_INFO);
        this.activity.pendingTrackInfoItem = null;
        // A stream that didn't answer gives only the item's title.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            // The song on air follows the station's title after a blank line.
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the station title on its own, with no trailing blank
            // lines.
            if (streamMetadata.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + streamMetadata.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Any non-zero status counts as online. The five lines come from string resources,
            // with the counts passed as format arguments.
            this.activity.trackInfoShoutcast = (streamMetadata.getStatus() != 0
                    ? this.activity.getString(R.string.metadata_status_online)
                    : this.activity.getString(R.string.metadata_status_offline))
                    + separator + this.activity.getString(R.string.metadata_current_listeners,
                            streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners())
                    + separator + this.activity.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners())
                    + separator + this.activity.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners())
                    + separator + this.activity.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        }
        // A stream has no artist, album or year.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The dialog opens at the top instead of at an offset kept from an earlier item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing the task reference marks that no info load is running any more.
        this.activity.currentLoadTask = null;
        this.activity.showDialog(Radio63378.DIALOG_TRACK_INFO);
    }
}
