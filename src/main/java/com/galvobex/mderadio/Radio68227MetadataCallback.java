/*
 * Builds the stream info text for one audio item from its stream metadata. It removes the
 * looking-up dialog before any field is written and clears the current lookup task just before the
 * stream info dialog opens. Missing metadata leaves only the item title and an empty stream text.
 * Otherwise the song title, when non-empty, sits two line breaks under the item title, and the
 * stream text lists status, listeners and bitrate.
 */
package com.galvobex.mderadio;

final class Radio68227MetadataCallback
    implements MetadataListener
{

    Radio68227MetadataCallback(Radio68227 radio68227, AudioItem audioitem)
    {
        activity = radio68227;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.removeDialog(Radio68227.DIALOG_LOOKING_UP_ARTIST);
        Radio68227.clearPendingTrackInfoItem(activity);
        // Only null or the exact StreamMetadata.empty() instance counts as missing, since the test
        // uses reference equality.
        if(streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            activity.trackInfoTitle = audioItem.getTitle();
            activity.trackInfoShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            if(streammetadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(audioItem.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = audioItem.getTitle();
            // Status 0 reads as offline and any other value as online. For example, current 12 and
            // unique 9 both go into one listeners line, then peak, max and bitrate lines follow,
            // the last with no separator after it.
            StringBuilder stringbuilder1 = (new StringBuilder()).append(streammetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s);
            activity.trackInfoShoutcast = stringbuilder1.append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.getDescription();
        Radio68227.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Radio68227.clearCurrentLookupTask(activity);
        activity.showDialog(Radio68227.DIALOG_STREAM_INFO);
    }

    final Radio68227 activity;
    final AudioItem audioItem;
}
