/*
 * Holds three lookup tables that turn an enum constant's ordinal into a small case number,
 * starting at 1, for switch statements over PlaylistStatus, PlaybackState and RepeatMode. The
 * static block fills them once, when the class is first used. An ordinal that is not listed keeps
 * 0, which matches no case.
 */
package com.galvobex.mderadio;

final class EnumSwitchMap63378 {
    /**
     * Indexed by PlaylistStatus.ordinal() and sized from values(), so every ordinal is in range.
     * ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3.
     */
    static final int[] $SwitchMap$com$tude$mderadio$PlaylistResult = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$tude$mderadio$PlaybackState;
    static final int[] $SwitchMap$com$tude$mderadio$RepeatMode;

    static {
        // Each entry has its own try block, so a constant missing from the enum at run time
        // (NoSuchFieldError) skips only that entry and the others still load.
        try {
            $SwitchMap$com$tude$mderadio$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$tude$mderadio$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$tude$mderadio$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
