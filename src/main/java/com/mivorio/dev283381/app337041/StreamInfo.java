package com.mivorio.dev283381.app337041;

/**
 * The Shoutcast statistics of a live stream's station: status (0 = offline, 1 = online), listener
 * counts, bitrate in kbit/s and the title of the song playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /** The values in the order of the statistics page. */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no statistics" result, compared with ==. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public int getStatus() {
        return status;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
