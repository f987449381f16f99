package com.mivorio.dev283381.app337041;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given its local path or its http URL.
 */
public class FileTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileTask(TrackInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the two-argument form reads over http.
            if (uri.startsWith("http"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
