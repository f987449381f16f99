package com.mivorio.dev283381.app337041;

/** The audio cache as AudioCacheMap keeps it and AudioCacheService hands it on; keys are URIs. */
public interface TrackInfoLoader {
    void setFilePath(String uri, String path);

    void setCached(String uri, boolean cached);

    void setStatus(String uri, CacheState state);

    /** Sets the saved playback progress; 0 plays the file from its start. */
    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState state);

    CacheState getStatus(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    String getFileName(String uri);

    /** The path a download of the URI goes to, in the cache folder. */
    String createFilePath(String uri);

    String getFilePath(String uri);

    String getCacheFolder();

    void setListener(CacheListener listener);
}
