package com.mivorio.dev283381.app337041;

/** The player's state, sent by name in AudioService's STATE_CHANGED broadcast. */
public enum PlaybackState {
    Preparing, Stopped, Playing, Paused
}
