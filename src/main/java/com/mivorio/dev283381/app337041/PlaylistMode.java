package com.mivorio.dev283381.app337041;

/** The order in which a playlist moves to its next track. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
