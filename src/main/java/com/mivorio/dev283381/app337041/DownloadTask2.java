package com.mivorio.dev283381.app337041;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast v1 statistics page (/7.html) of a live stream's station, on the stream's
 * host and port, and parses it into a StreamInfo; a station that doesn't answer is offline.
 */
public class DownloadTask2 extends TrackInfoTask<String, StreamInfo> {
    /** Connect and read time-out of the statistics request, in milliseconds. */
    static final int TIMEOUT = 10000;

    private final StreamInfoListener2 listener;

    public DownloadTask2(StreamInfoListener2 listener) {
        super(StreamInfo.empty());
        this.listener = listener;
    }

    @Override
    StreamInfo lookUp(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Shoutcast v1 serves the statistics page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // A station that doesn't answer is offline.
                return new StreamInfo(0, 0, 0, 0, 0, 0, "");
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;)
                page.write(buffer, 0, n);
            return parse(page.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a statistics page, whose body reads current,status,peak,max,unique,bitrate,songtitle
     * (the song title may hold commas).
     *
     * @throws IOException if the page has no such body (NumberFormatException if a count isn't
     *         a number)
     */
    static StreamInfo parse(String page) throws IOException {
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>");
        String[] fields = start < 0 || end < start ? new String[0]
                : page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            throw new IOException("No Shoutcast statistics: " + page);
        return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                number(fields[4]), number(fields[5]), fields[6]);
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    @Override
    void deliver(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
