package com.galvobex.mderadio;

import java.util.List;

public interface ListChangeListener
{
    /**
     * Receives the share targets and the history of choices after a change to either.
     */
    public void onListsChanged(List resolveInfos, List activityTimes);
}
