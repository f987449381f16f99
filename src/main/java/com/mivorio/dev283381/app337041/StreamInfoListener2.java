package com.mivorio.dev283381.app337041;

/**
 * Receives the statistics a DownloadTask2 fetched: StreamInfo.empty() if they could not be had.
 */
public interface StreamInfoListener2 {
    void onStreamInfo(StreamInfo info);
}
