/*
 * Fills Radio68227's track info fields straight from the AudioItem and shows the info dialog in
 * place of a lookup's result.
 */
package com.galvobex.mderadio;

/**
 * Posted by Radio68227 when an asset's tags can't be read: opens the info dialog with the item's
 * title and description only, every other field blanked.
 */
final class ItemErrorPoster implements Runnable {
    final Radio68227 activity;
    final AudioItem item;

    ItemErrorPoster(Radio68227 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The lookup is over, so its progress dialog, pending item and task reference go first.
        this.activity.removeDialog(Radio68227.DIALOG_LOOKING_UP_ARTIST);
        Radio68227.clearPendingTrackInfoItem(this.activity);
        Radio68227.clearCurrentLookupTask(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // Blanked so that values from an earlier track don't show in the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Radio68227.resetTrackInfoScrollY(this.activity);
        // Marks the dialog as open; the OK and cancel listeners clear it again.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Radio68227.DIALOG_STREAM_INFO);
    }
}
