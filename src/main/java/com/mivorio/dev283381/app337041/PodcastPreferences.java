package com.mivorio.dev283381.app337041;

import android.content.Context;

/** The listener's playback preferences, kept with the play order and repeat mode. */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev283381.app337041.AudioActivity";

    private PodcastPreferences() {
    }

    /** The player kind the screens bind with; a live stream unless set otherwise. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }

    /** The repeat mode the screens last stored; off until one is chosen. */
    public static RepeatMode getRepeatMode(Context context) {
        return RepeatMode.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
}
