package com.mivorio.dev283381.app337041;

/** Whether the player holds the audio focus. */
public enum PlaybackFocus {
    Focused, Unfocused
}
