/*
 * Collects AudioItems and playlist settings, and build then turns them into a Playlist with its
 * current index, modes and descriptive fields. Tracks come from a list or from four parallel
 * string arrays, one track per index. A playlist entry is downloaded and split into lines, then
 * parsed as PLS if its URL ends in .pls and as M3U otherwise. Each of its entries becomes a remote
 * file whose artist and title come from an "Artist - Title" text. The volatile pending, running
 * and cancelled flags let another thread watch or stop the build while addTracks runs.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a screen's four parallel track arrays (files, titles, descriptions,
 * types). A "playlist" entry names a remote .m3u or .pls playlist: in the AUTOMATIC expand mode
 * it is fetched and its entries are added as files on a server, so it must be built off the main
 * thread; a playlist that can't be fetched adds nothing.
 */
public class PlaylistBuilder {
    static final String TYPE_PLAYLIST = "playlist";

    private String id = "";
    private String owner = "";
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int position = -1;
    private String title;
    private String description;
    private String type;
    private String image;
    private String baseUrl;
    private String extras;
    private long timestamp;

    /**
     * Volatile, so a thread that watches or cancels the build sees the values the building thread
     * writes.
     */
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;

    /**
     * Id and owner stay empty strings until setId and setOwner give them values.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.owner = activityClassName;
    }

    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    /** The class name of the screen that owns the playlist. */
    public PlaylistBuilder setOwner(String activityClassName) {
        this.owner = activityClassName;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode mode) {
        this.expandMode = mode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        return this;
    }

    /** The current index of the playlist to build. */
    public PlaylistBuilder setPosition(int index) {
        this.position = index;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public PlaylistBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    public PlaylistBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public PlaylistBuilder setExtras(String extras) {
        this.extras = extras;
        return this;
    }

    public PlaylistBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PlaylistBuilder addTracks(List<AudioItem> tracks) {
        items.addAll(tracks);
        return this;
    }

    /** Adds the tracks of the four parallel string-array resources. */
    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        return addTracks(context.getResources().getStringArray(filesResId),
            context.getResources().getStringArray(titlesResId),
            context.getResources().getStringArray(descriptionsResId),
            context.getResources().getStringArray(typesResId));
    }

    /** Adds one track per index of the four parallel arrays; arrays of unequal length add none. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // Unequal arrays return before pending or running change, so isPending stays true.
        if (files.length != titles.length || files.length != descriptions.length
            || files.length != types.length)
            return this;

        pending = false;
        running = true;

        // A cancel is seen only between entries; a playlist fetch that has already started runs to
        // its end first.
        for (int i = 0; i < files.length && !cancelled; i++) {
            // Any other type becomes a track of the kind fromTypeName gives, and an unknown name
            // becomes a remote file; a playlist entry outside AUTOMATIC mode adds nothing.
            if (!TYPE_PLAYLIST.equals(types[i]))
                items.add(new AudioItem(titles[i], files[i], descriptions[i],
                    PlayerType.fromTypeName(types[i]), null));
            else if (expandMode == ExpandMode.AUTOMATIC)
                addRemotePlaylist(files[i], descriptions[i]);
        }

        running = false;
        return this;
    }

    private void addRemotePlaylist(String url, String description) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 30 seconds and each read up to 60, so one unreachable
            // playlist can hold up the build that long.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            try {
                // A status other than 200 throws to the catch below, which logs it, so that
                // playlist adds no tracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
                List<String> lines = new ArrayList<String>();

                for (String line; (line = reader.readLine()) != null;)
                    lines.add(line.trim());

                // Only a .pls ending, in any letter case, selects the PLS parser; every other URL
                // is read as M3U.
                if (url.toLowerCase().endsWith(".pls"))
                    addPlsEntries(new URL(url), lines, description);
                else
                    addM3uEntries(new URL(url), lines, description);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("PlaylistBuilder", "Unable to fetch playlist " + url, e);
        }
    }

    /** "#EXTINF:seconds,Artist - Title" lines name the entry on the line after them. */
    private void addM3uEntries(URL base, List<String> lines, String description)
            throws IOException {
        // Holds the text of the latest #EXTINF line; it is cleared after each entry, so it names
        // only the entry right after it.
        String info = null;

        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // For #EXTINF:215,Band - Song the text is Band - Song; a line with no comma gives
                // no text.
                info = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // A relative entry resolves against the playlist's own URL, so a bare file name
                // lands in the playlist's folder. An entry that can't be resolved throws and ends
                // this playlist's parsing, keeping the entries added before it.
                addRemoteTrack(new URL(base, line).toString(), info, description);
                info = null;
            }
        }
    }

    /** FileN= and TitleN= lines; N counts from 1. */
    private void addPlsEntries(URL base, List<String> lines, String description)
            throws IOException {
        // Numbers are tried in order until one has no FileN line, so File1, File2 and File4 give
        // only two tracks.
        for (int n = 1;; n++) {
            String file = plsValue(lines, "File" + n);

            if (file == null)
                break;

            addRemoteTrack(new URL(base, file).toString(), plsValue(lines, "Title" + n),
                description);
        }
    }

    /**
     * The key is compared together with its equals sign and in any case, so File1 matches
     * file1=a.mp3 but not File10=b.mp3; the first matching line wins.
     */
    private static String plsValue(List<String> lines, String key) {
        for (String line : lines)
            if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1))
                return line.substring(key.length() + 1).trim();
        return null;
    }

    private void addRemoteTrack(String url, String info, String description) {
        // With no title text, the title is the URL's last path segment, or the whole URL if it
        // holds no slash.
        String title = info != null && info.length() > 0 ? info : url.substring(url.lastIndexOf('/') + 1);
        String artist = null;
        int dash = title.indexOf(" - ");

        // Band - Song gives the artist Band and the title Song; a title that starts with the
        // separator is kept whole, since dash must be above zero.
        if (dash > 0) {
            artist = title.substring(0, dash);
            title = title.substring(dash + 3);
        }

        items.add(new AudioItem(title, url, description, PlayerType.FILE, artist));
    }

    public Playlist build() {
        // Playlist copies the item list, so tracks added later leave this playlist unchanged; a
        // position out of range becomes -1.
        Playlist playlist = new Playlist(id, owner, items);
        playlist.setCurrentIndex(position);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaybackState(playbackState);
        playlist.title = title;
        playlist.description = description;
        playlist.type = type;
        playlist.image = image;
        playlist.baseUrl = baseUrl;
        playlist.extras = extras;
        playlist.timestamp = timestamp;
        return playlist;
    }

    /** Stops adding tracks; safe from another thread. */
    public void cancel() {
        // Only addTracks checks the flag; build still makes a playlist of the tracks added so far.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** True until tracks are first added. */
    public boolean isPending() {
        return pending;
    }

    /** True while tracks are being added. */
    public boolean isRunning() {
        return running;
    }
}
