package com.mivorio.dev283381.app337041;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP for FileDownloader. */
final class HttpUtil {

    private HttpUtil() {
    }

    /** A connection to url asking for acceptHeader's types; a null header or user agent is not sent. */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True if the response's content type, without its parameters, is one of the given types. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to file, reporting the progress to the task, until the task is
     * cancelled. An error response throws; a file not written whole is deleted.
     */
    static void download(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            long total = connection.getContentLength();
            long done = 0;
            boolean complete = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !task.cancelled && (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.onProgress(done, total);
                }
                complete = !task.cancelled;
            } finally {
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
