package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's server, which can't be had here. Serves on 127.0.0.1 what the
 * track arrays name: the live stream (/stream), songs (/files/NAME.wav; /files/slow.wav trickles),
 * a playlist of them (/playlist.m3u, /playlist.pls), a web page (/page.html) and the Shoutcast
 * statistics of its own state (/7.html: current listeners, status, peak, max, unique listeners,
 * bitrate, song title). The tests and the start command run it.
 */
public final class StationServer {
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    /** A stream connection ends after this long, so that no loop runs unbounded. */
    static final long STREAM_LIMIT_MILLIS = 10 * 60 * 1000;
    static final String[][] SONGS = {{"evening", "Station Band", "Evening Song"},
        {"morning", "Station Band", "Morning Song"}, {"song", "Station Band", "Remote Song"}};

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a station on the port of the app's station setting, e.g. 18563. */
    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The song the station is playing now: each lasts a minute. */
    public String nowPlaying() {
        String[] song = SONGS[(int) (System.currentTimeMillis() / 60000 % 2)];
        return song[1] + " - " + song[2];
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String stats;
                synchronized (this) {
                    // The stream status field here is always 1, while a Shoutcast server reports 0
                    // when no source is connected. The song title comes from the clock through
                    // nowPlaying, not from metadata sent by a source.
                    stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + (SAMPLE_RATE * 8 / 1000) + "," + nowPlaying();
                }
                send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (int i = 0; i < 2; i++)
                    m3u.append("#EXTINF:-1,").append(SONGS[i][1]).append(" - ").append(SONGS[i][2])
                        .append('\n').append(base).append("/files/").append(SONGS[i][0]).append(".wav\n");
                send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.pls")) {
                StringBuilder pls = new StringBuilder("[playlist]\n");
                for (int i = 0; i < 2; i++)
                    pls.append("File").append(i + 1).append('=').append(base).append("/files/").append(SONGS[i][0])
                        .append(".wav\nTitle").append(i + 1).append('=').append(SONGS[i][1]).append(" - ")
                        .append(SONGS[i][2]).append('\n');
                send(exchange, 200, "audio/x-scpls", pls.append("NumberOfEntries=2\n").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html><body>Station</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/slow.wav")) {
                trickle(exchange, wav(SONGS[2][2], SONGS[2][1], 4));
            } else if (path.startsWith("/files/") && song(path) != null) {
                String[] song = song(path);
                send(exchange, 200, "audio/x-wav", wav(song[2], song[1], 1));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static String[] song(String path) {
        for (String[] song : SONGS)
            if (path.equals("/files/" + song[0] + ".wav"))
                return song;
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends the body a kilobyte every 50 ms, so that a download of it can be cancelled midway. */
    private static void trickle(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < body.length; i += 1024) {
            out.write(body, i, Math.min(1024, body.length - i));
            out.flush();
            pause(50);
        }
    }

    /** Sends the tune over and over, in real time, until the listener leaves or the limit ends it. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", "Station");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = tone(1);
            long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                out.write(second);
                out.flush();
                pause(1000);
            }
        } catch (IOException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] tone(int seconds) {
        byte[] samples = new byte[SAMPLE_RATE * seconds];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        return samples;
    }

    /** An 8-bit mono WAV file with its title and artist in a LIST INFO chunk. */
    static byte[] wav(String title, String artist, int seconds) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        chunk(info, "INAM", (title + "\0").getBytes(StandardCharsets.UTF_8));
        chunk(info, "IART", (artist + "\0").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(body, "fmt ", new byte[] {1, 0, 1, 0, (byte) 0x40, 0x1f, 0, 0, (byte) 0x40, 0x1f, 0, 0, 1, 0, 8, 0});
        chunk(body, "data", tone(seconds));
        chunk(body, "LIST", info.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "RIFF", body.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String tag, byte[] data) throws IOException {
        int size = data.length;
        out.write(tag.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        out.write(data);
        if (size % 2 == 1)
            out.write(0);
    }
}
