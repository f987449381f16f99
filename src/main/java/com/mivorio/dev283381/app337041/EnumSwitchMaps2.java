/*
 * Maps the ordinal of each PlaylistStatus, PlaybackState and RepeatMode constant to a case number
 * starting at 1, filling all three tables once in the static initializer when the class loads.
 */
package com.mivorio.dev283381.app337041;

final class EnumSwitchMaps2 {

    /** Switch table for enum PlaylistStatus. */
    static final int[] playlistResultMap = new int[PlaylistStatus.values().length];

    /** Switch table for enum PlaybackState. */
    static final int[] playbackStateMap;

    /** Switch table for enum RepeatMode. */
    static final int[] repeatModeMap;

    static {
        // Each entry is set in its own try, so a constant that is absent at run time throws
        // NoSuchFieldError for that entry alone; its slot keeps the default 0 and the remaining
        // entries are still filled.
        try {
            playlistResultMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            playlistResultMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            playlistResultMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (final NoSuchFieldError ignoredError) {
        }

        // The table is sized from values().length, so every ordinal has a slot; any constant not
        // listed below reads 0, which matches none of the case numbers 1 to 4.
        playbackStateMap = new int[PlaybackState.values().length];

        try {
            playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
        } catch (final NoSuchFieldError ignoredError) {
        }

        // Example: RepeatMode.ALL_TRACKS maps to 3, whatever its ordinal is.
        repeatModeMap = new int[RepeatMode.values().length];

        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (final NoSuchFieldError ignoredError) {
        }

        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (final NoSuchFieldError ignoredError) {
        }
    }
}
