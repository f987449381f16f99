package com.mivorio.dev283381.app337041;

/**
 * What an AudioCacheMap knows of one URI: the path of its file, whether that file is complete,
 * its download or playback state and its saved playback progress.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem("", false, CacheState.NONE, 0);

    String path;
    boolean cached;
    CacheState state;
    int progress;

    CacheItem(String path, boolean cached, CacheState state, int progress) {
        this.path = path;
        this.cached = cached;
        this.state = state;
        this.progress = progress;
    }

    /** The shared item of an untracked URI, compared with ==. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    /** True once the whole file is downloaded. */
    public boolean isCached() {
        return cached;
    }
}
