/*
 * Holds three lookup tables indexed by enum ordinal that map PlaylistStatus, PlaybackState and
 * RepeatMode constants to case numbers from 1 upward. Code switching on these numbers is
 * unaffected by the order of the enums' constants. The tables are filled once, in the static
 * initializer, on first use of the class.
 */
package com.mivorio.dev283381.app337041;

/*package private*/ final class RadioSwitchMaps2 {

	/**
	 * Sized from PlaylistStatus despite its name; any ordinal not assigned below stays 0.
	 */
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaylistError = new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState;
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode;

	static {
		// A constant missing at run time throws NoSuchFieldError. It is swallowed here, leaving
		// that entry 0 so later entries still get filled.
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// Created inside the static block, before its entries are set, so its length follows
		// PlaybackState.values().
		$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState = new int[PlaybackState.values().length];
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		// RepeatMode maps OFF to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
		$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
