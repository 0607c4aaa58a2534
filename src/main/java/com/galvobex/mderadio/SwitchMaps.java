/*
 * Holds three lookup tables, each indexed by an enum constant's ordinal, that turn PlaylistStatus,
 * PlaybackState and RepeatMode values into case numbers starting at 1. The static block fills them
 * once, when the class is first used. Any constant not listed reads 0.
 */
package com.galvobex.mderadio;

final class SwitchMaps {

    /**
     * Indexed by PlaylistStatus ordinals: ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING give 1,
     * 2 and 3, and every other status gives 0.
     */
    static final int[]	$SwitchMap$com$tude$mderadio$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[]	$SwitchMap$com$tude$mderadio$PlaybackState;
    static final int[]	$SwitchMap$com$tude$mderadio$RepeatMode;

    static {
        // Each store has its own try, so a constant that is missing at run time and throws
        // NoSuchFieldError leaves only its own slot at 0, and the rest are still filled.
        try {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }

        catch (NoSuchFieldError e) {}

        // Preparing, Stopped, Playing and Paused map to 1, 2, 3 and 4 in that order.
        $SwitchMap$com$tude$mderadio$PlaybackState = new int[PlaybackState.values().length];

        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }

        catch (NoSuchFieldError e) {}

        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$tude$mderadio$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }

        catch (NoSuchFieldError e) {}

        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }

        catch (NoSuchFieldError e) {}
    }
}
