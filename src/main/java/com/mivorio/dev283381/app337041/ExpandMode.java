package com.mivorio.dev283381.app337041;

/** How PlaylistBuilder treats playlist entries: AUTOMATIC fetches each one and adds its tracks. */
public enum ExpandMode {
    AUTOMATIC
}
