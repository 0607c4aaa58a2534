/*
 * Turns stream metadata fetched for one item into the track info dialog's texts and shows it. The
 * title gains the current song when one is reported. The shoutcast text lists server status,
 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always blank
 * here.
 */
package com.galvobex.mderadio;

final class Radio63379MetadataCallback implements MetadataListener {
    final Radio63379 activity;
    final AudioItem item;

    Radio63379MetadataCallback(Radio63379 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.activity.removeDialog(Radio63379.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingItem = null;
        // A null result, or the very instance returned by StreamMetadata.empty(), counts as no
        // metadata: the plain item title is shown and the shoutcast text is empty.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.activity.trackTitle = this.item.getTitle();
            this.activity.trackShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // A song title adds an empty line and then the song. For example, item "Station A" and
            // song "Song B" give "Station A", an empty line, "Song B". An empty song title keeps
            // only the item title.
            if (streamMetadata.getSongTitle().length() > 0) {
                Radio63379 radio = this.activity;
                StringBuilder sb = new StringBuilder();
                sb.append(this.item.getTitle());
                sb.append(separator);
                sb.append(separator);
                sb.append(streamMetadata.getSongTitle());
                radio.trackTitle = sb.toString();
            } else {
                this.activity.trackTitle = this.item.getTitle();
            }
            Radio63379 radio2 = this.activity;
            StringBuilder sb2 = new StringBuilder();
            // Any non-zero status reads as online and 0 as offline; the five lines are joined by
            // the separator, with none after the last.
            sb2.append(streamMetadata.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline));
            sb2.append(separator);
            sb2.append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners())}));
            sb2.append(separator);
            sb2.append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.getPeakListeners())}));
            sb2.append(separator);
            sb2.append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.getMaxListeners())}));
            sb2.append(separator);
            sb2.append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.getBitrate())}));
            radio2.trackShoutcast = sb2.toString();
        }
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackDescription = this.item.getDescription();
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(Radio63379.DIALOG_TRACK_INFO);
    }
}
