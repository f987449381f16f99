/*
 * Tables that map enum ordinals to fixed case numbers starting at 1, for switch statements over
 * PlaylistStatus, PlaybackState and RepeatMode. A switch looks up the table at an enum's ordinal
 * and branches on the number found there. Slots not set stay 0, which matches no numbered case.
 */
package com.mivorio.dev283381.app337041;

final class RadioSwitchMaps {

    /**
     * Despite its StorageError name, this table is sized and indexed by PlaylistStatus ordinals.
     */
    static final int[] $SwitchMap$com$mivorio$dev283381$app337041$StorageError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode;

    static {
        // Each entry sits in its own try, so a constant missing at run time raises
        // NoSuchFieldError, leaves that slot at 0, and lets the other entries still be filled.
        try { $SwitchMap$com$mivorio$dev283381$app337041$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; }
        catch(NoSuchFieldError ignore) {}
        $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState = new int[PlaybackState.values().length];
        // Example: if Preparing has ordinal 0, slot 0 becomes 1, and a switch over that state
        // takes case 1.
        try { $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Playing.ordinal()] = 3; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Paused.ordinal()] = 4; }
        catch(NoSuchFieldError ignore) {}
        $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.OFF.ordinal()] = 1; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; }
        catch(NoSuchFieldError ignore) {}
        try { $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; }
        catch(NoSuchFieldError ignore) {}
    }
}
