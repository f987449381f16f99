package com.mivorio.dev283381.app337041;

/** A playlist manager's status, kept in its preferences by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, NOT_FOUND, STALE, FRESH, EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
