/*
 * Cancels the activity's track-info task with interruption when the dialog is cancelled, clears
 * the task and the pending item, and removes dialog 3; if no task is running, it does nothing.
 */
package com.galvobex.mderadio;

import android.content.DialogInterface;

final class DialogCancelTaskListener
    implements android.content.DialogInterface.OnCancelListener
{

    DialogCancelTaskListener(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            Radio68226.clearTrackInfoTask(radio);
            Radio68226.clearPendingTrackInfoItem(radio);
            radio.removeDialog(3);
        }
    }

    final Radio68226 radio;
}
