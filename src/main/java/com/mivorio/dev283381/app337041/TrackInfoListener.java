package com.mivorio.dev283381.app337041;

/**
 * Receives the tags an AssetLoadTask or FileTask read: null if the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
