package com.mivorio.dev283381.app337041;

/** Download or playback state of a cached URI; its name goes into AudioCache STATUS_CHANGE. */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
