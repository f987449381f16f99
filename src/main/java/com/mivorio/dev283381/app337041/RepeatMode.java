package com.mivorio.dev283381.app337041;

/** What a playlist does when a track ends: stop at the end, repeat the track, or wrap around. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
