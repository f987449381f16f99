package com.mivorio.dev283381.app337041;

/**
 * The download FileDownloader runs: HttpUtil.download reports its progress here and stops once
 * it is cancelled.
 */
final class DownloadTask {
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String uri;

    DownloadTask(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }

    /** Broadcasts PROGRESS; totalBytes is -1 when the server gives no length. */
    void onProgress(long downloadedBytes, long totalBytes) {
        downloader.broadcastProgress(uri, downloadedBytes, totalBytes);
    }
}
