/*
 * Builds the same three ordinal-to-case tables as PlaybackSwitchMaps, with identical numbers, for
 * PlaylistStatus, PlaybackState and RepeatMode. Every table holds one int per enum constant, set
 * to the listed case number or left at 0, and all are filled once when the class is first
 * initialized. A NoSuchFieldError from one constant is caught on its own, so the other assignments
 * still run.
 */
package com.galvobex.mderadio;

final class PlaybackSwitchMaps2
{

    PlaybackSwitchMaps2()
    {
    }

    /**
     * ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3; the array index is the
     * PlaylistStatus ordinal.
     */
    static final int $SwitchMap$com$tude$mderadio$PlaylistError[];
    /**
     * Preparing, Stopped, Playing and Paused map to 1 through 4, in that order.
     */
    static final int $SwitchMap$com$tude$mderadio$PlaybackState[];
    /**
     * OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
     */
    static final int $SwitchMap$com$tude$mderadio$RepeatMode[];

    static 
    {
        // Case numbers do not follow ordinals: if ERROR_SAVING had ordinal 4, slot 4 would hold 1.
        $SwitchMap$com$tude$mderadio$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        $SwitchMap$com$tude$mderadio$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        $SwitchMap$com$tude$mderadio$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
        try
        {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror)
        {
        }
    }
}
