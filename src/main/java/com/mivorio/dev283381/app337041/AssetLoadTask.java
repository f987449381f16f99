/*
 * Runs on TrackInfoTask: lookUp reads tags through MediaMetadataRetriever from an asset
 * descriptor, and deliver passes the resulting TrackInfo to the listener.
 */
package com.mivorio.dev283381.app337041;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, then closes the descriptor.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetLoadTask(TrackInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(AssetFileDescriptor fd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a larger file, so the offset and length limit
            // reading to this track's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } finally {
            // Runs even when setDataSource throws; the descriptor is closed here, so callers must
            // not use it after the lookup.
            retriever.release();
            fd.close();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
