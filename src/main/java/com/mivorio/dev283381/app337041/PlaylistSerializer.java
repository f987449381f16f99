/*
 * Converts a Playlist to one JSON object, in which a header of save time and id wraps the
 * playlist's owner, tracks, index, modes and descriptive fields, and writes it as UTF-8 to a
 * private file. Loading takes two steps: load reads and parses the file, fills timestamp and id
 * and keeps the parsed object, and readPlaylist then builds the Playlist from that object. The
 * volatile flags let another thread watch progress, and cancelState stops a load's reading.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a Playlist with its save time as JSON to a file in the app's storage, and loads it back:
 * load reads the file and its header (save time and id), so that the caller can judge its age
 * before readPlaylist turns it into a Playlist.
 */
public class PlaylistSerializer {
    /** When the playlist was saved, in milliseconds since the epoch. */
    public volatile long timestamp;
    public volatile String id;
    /**
     * Only CANCELLED counts; any other value lets a load run on.
     */
    public volatile CancelState cancelState = CancelState.NONE;

    private final Playlist playlist;
    /**
     * Set by load and read by readPlaylist; it stays null until a load has parsed a file.
     */
    private JSONObject json;
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean failed;

    public PlaylistSerializer() {
        this(null);
    }

    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Reads the named file; a missing one throws FileNotFoundException. */
    public void load(Context context, String filename) throws IOException {
        // Clears failed, so hasFailed reports only on the latest load or save.
        start();
        try {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy early, and the bytes read so far are still parsed below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled();)
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }

            json = new JSONObject(bytes.toString("UTF-8"));
            // A file that lacks the timestamp or the id is refused, just like one that is not
            // JSON.
            timestamp = json.getLong("timestamp");
            id = json.getString("id");
        } catch (JSONException e) {
            failed = true;
            throw new IOException("Not a saved playlist: " + filename, e);
        } catch (IOException e) {
            failed = true;
            throw e;
        } finally {
            // Cleared on success and on failure alike.
            running = false;
        }
    }

    /** The playlist of the file that load read. */
    public Playlist readPlaylist(Context context) throws IOException {
        // Without a file parsed by load there is nothing to read.
        if (json == null)
            throw new IOException("No playlist loaded");

        try {
            JSONObject p = json.getJSONObject("playlist");
            JSONArray tracks = p.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();

            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // The type is matched by enum name, as save writes it; a missing artist reads as
                // null.
                items.add(new AudioItem(t.getString("title"), t.getString("uri"),
                    t.getString("description"), PlayerType.valueOf(t.getString("type")),
                    t.optString("artist", null)));
            }

            Playlist playlist = new Playlist(id, p.getString("owner"), items);
            // An index outside the tracks becomes -1, meaning no current track.
            playlist.setCurrentIndex(p.getInt("currentIndex"));
            playlist.setPlaylistMode(PlaylistMode.valueOf(p.getString("playlistMode")));
            playlist.setRepeatMode(RepeatMode.valueOf(p.getString("repeatMode")));
            playlist.setPlaybackState(PlaybackState.valueOf(p.getString("playbackState")));
            playlist.title = p.optString("title", null);
            playlist.description = p.optString("description", null);
            playlist.type = p.optString("type", null);
            playlist.image = p.optString("image", null);
            playlist.baseUrl = p.optString("baseUrl", null);
            playlist.extras = p.optString("extras", null);
            playlist.timestamp = p.optLong("timestamp");
            return playlist;
        } catch (JSONException | IllegalArgumentException e) {
            failed = true;
            throw new IOException("Not a saved playlist: " + id, e);
        }
    }

    /** Writes the playlist with the current time to the named file. */
    public void save(Context context, String filename) throws IOException {
        start();
        try {
            JSONArray tracks = new JSONArray();

            // getTracks returns a copy, so the loop reads a fixed list.
            for (AudioItem item : playlist.getTracks())
                tracks.put(new JSONObject().put("title", item.getTitle())
                    .put("uri", item.getUri()).put("description", item.getDescription())
                    .put("type", item.getType().name()).putOpt("artist", item.getArtist()));

            JSONObject p = new JSONObject().put("owner", playlist.getActivityClassName())
                .put("tracks", tracks).put("currentIndex", playlist.getCurrentIndex())
                .put("playlistMode", playlist.getPlaylistMode().name())
                .put("repeatMode", playlist.getRepeatMode().name())
                .put("playbackState", playlist.getPlaybackState().name())
                .putOpt("title", playlist.title).putOpt("description", playlist.description)
                .putOpt("type", playlist.type).putOpt("image", playlist.image)
                .putOpt("baseUrl", playlist.baseUrl).putOpt("extras", playlist.extras)
                .put("timestamp", playlist.timestamp);

            id = playlist.getId();
            // The save time goes in the header, where load reads it back; the playlist's own
            // timestamp is stored separately inside the playlist object.
            timestamp = System.currentTimeMillis();
            byte[] data = new JSONObject().put("timestamp", timestamp).put("id", id)
                .put("playlist", p).toString().getBytes("UTF-8");

            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            failed = true;
            throw new IOException("Unable to write playlist " + playlist.getId(), e);
        } catch (IOException e) {
            failed = true;
            throw e;
        } finally {
            running = false;
        }
    }

    private void start() {
        pending = false;
        running = true;
        failed = false;
    }

    public boolean isCancelled() {
        return cancelState == CancelState.CANCELLED;
    }

    public boolean hasFailed() {
        return failed;
    }

    /** True until a load or save starts. */
    public boolean isPending() {
        return pending;
    }

    /** True while a load or save runs. */
    public boolean isRunning() {
        return running;
    }
}
