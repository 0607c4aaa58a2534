package com.galvobex.mderadio;

import java.util.List;

public interface ListChangeListener
{
    /**
     * Receives the list before the change and the list after it.
     */
    public void onListsChanged(List oldList, List newList);
}
