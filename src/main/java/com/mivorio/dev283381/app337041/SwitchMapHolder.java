/*
 * Holds three int tables indexed by enum ordinal. They map chosen constants of PlaylistStatus,
 * PlaybackState and RepeatMode to case numbers 1 to 4 and are filled once by the static
 * initializer when the class is first used. Ordinals not listed keep 0.
 */
package com.mivorio.dev283381.app337041;

// Ordinal lookup tables for switches over playlist status, playback state and repeat mode
final class SwitchMapHolder {
	/**
	 * Sized from values().length, so every ordinal of the enum has a slot even if it gets no case
	 * number.
	 */
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaylistStatus = new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$PlaybackState;
	static final int[] $SwitchMap$com$mivorio$dev283381$app337041$RepeatMode;
	
	static {
		// Each assignment has its own try, so a NoSuchFieldError for a constant absent from the
		// enum leaves just that slot at 0 and the rest still filled.
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState = new int[PlaybackState.values().length];
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev283381$app337041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
