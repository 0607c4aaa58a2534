/*
 * Builds three static lookup tables, each indexed by an enum constant's ordinal, that map
 * PlaylistStatus, PlaybackState and RepeatMode constants to case numbers starting at 1; for
 * example Paused maps to 4 and ALL_TRACKS to 3. Constants not listed keep the array default 0.
 */
package com.galvobex.mderadio;

final class ErrorStateSwitchMap {
  /**
   * Sized by the PlaylistStatus count, so every ordinal has a slot; only the three ERROR_
   * constants get non-zero codes.
   */
  static final int[] $SwitchMap$com$tude$mderadio$ErrorState = new int[PlaylistStatus.values().length];
  static final int[] $SwitchMap$com$tude$mderadio$PlaybackState;
  static final int[] $SwitchMap$com$tude$mderadio$RepeatMode;

  static {
    // Each store sits in its own try, so a NoSuchFieldError for a missing constant leaves that
    // slot at 0 while the other entries and class initialization still complete.
    try {
      $SwitchMap$com$tude$mderadio$ErrorState[PlaylistStatus.ERROR_SAVING.ordinal()]                 = 1;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$ErrorState[PlaylistStatus.ERROR_LOADING.ordinal()]                = 2;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$ErrorState[PlaylistStatus.ERROR_EXPANDING.ordinal()]              = 3;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    $SwitchMap$com$tude$mderadio$PlaybackState = new int[PlaybackState.values().length];

    try {
      $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Preparing.ordinal()]             = 1;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Stopped.ordinal()]               = 2;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Playing.ordinal()]               = 3;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$PlaybackState[PlaybackState.Paused.ordinal()]                = 4;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    $SwitchMap$com$tude$mderadio$RepeatMode = new int[RepeatMode.values().length];

    try {
      $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.OFF.ordinal()]                          = 1;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()]                    = 2;
    }
    catch (java.lang.NoSuchFieldError ex) {}

    try {
      $SwitchMap$com$tude$mderadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()]                   = 3;
    }
    catch (java.lang.NoSuchFieldError ex) {}
  }
}
