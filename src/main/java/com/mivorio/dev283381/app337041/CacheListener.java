package com.mivorio.dev283381.app337041;

/** Told by an AudioCacheMap when the state of one of its URIs changes. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState state);
}
