/*
 * Builds three ordinal-to-case tables once, when the class is initialised. Each array is sized to
 * its enum's constant count, and each listed constant's slot gets a case number counting up from 1
 * in the order written. Slots for unlisted constants stay 0. Each assignment has its own try
 * block, so a constant missing at run time raises NoSuchFieldError and skips only that entry; the
 * rest of the table is still filled.
 */
package com.mivorio.dev283381.app337041;

/**
 * Lookup tables for switch statements on PlaylistStatus, PlaybackState and RepeatMode. They are indexed
 * by ordinal, so the case numbers stay fixed even if the constants are reordered.
 */
final class EnumSwitchMaps {
  static final int[] $SwitchMap$com$mivorio$dev283381$app337041$ErrorType;
  static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState;
  static final int[] $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode;
  
  static  {
    // Indexed by PlaylistStatus ordinals. ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get
    // cases 1, 2 and 3, whatever their positions in the enum.
    $SwitchMap$com$mivorio$dev283381$app337041$ErrorType = new int[PlaylistStatus.values().length];

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    // Preparing, Stopped, Playing and Paused get cases 1 to 4. For example, if Paused were
    // declared first, slot 0 would hold 4.
    $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState = new int[PlaybackState.values().length];

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3. Any other RepeatMode constant keeps 0.
    $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode = new int[RepeatMode.values().length];

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch(NoSuchFieldError ignored) {
      ;
    }

    try {
      $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch(NoSuchFieldError ignored) {
      ;
    }
  }
}
