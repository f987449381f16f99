/*
 * Tests the 23 per-screen playlist managers, Radio56344_PlaylistManager to
 * Radio56366_PlaylistManager, which load, save and expand playlists and report back by broadcast.
 * Each request builds a manager and calls its onHandleIntent by reflection on the test thread, so
 * results are ready on return. Only the broadcasts sent during that call are returned. Each
 * manager also keeps its status under the key "STATUS" in a SharedPreferences file named after it,
 * and the static status helpers read that value. Only the expand test needs the station server.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev283381.app337041.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The file name of Radio56345's playlist; the cancel test passes it to every manager.
     */
    private static final String FILE = "Radio56345_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the intent a screen starts the manager with to its onHandleIntent, as the IntentService
     * worker does (by reflection, so that one helper serves all 23 managers); returns what it broadcast.
     */
    private List<Intent> handle(String screen, String action, Intent extras) throws Exception {
        // For example, "Radio56345" resolves to P + "Radio56345_PlaylistManager".
        Class<?> type = Class.forName(P + screen + "_PlaylistManager");
        return handle(Robolectric.buildService(type.asSubclass(Service.class)).create().get(), screen, action, extras);
    }

    private List<Intent> handle(Service manager, String screen, String action, Intent extras) throws Exception {
        Class<?> type = manager.getClass();
        // Actions are scoped per screen, for example P + "Radio56345.PlaylistManager.action.LOAD".
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, type)
            .putExtras(extras);
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Counting the broadcasts first lets subList return only the ones this call sent.
        int sent = shadowOf(app).getBroadcastIntents().size();
        onHandleIntent.invoke(manager, intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.subList(sent, broadcasts.size());
    }

    private List<Intent> load(String screen, long maxAge) throws Exception {
        // The maximum age is in milliseconds; 86400000 is one day.
        return handle(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private List<Intent> save(String screen, Playlist playlist) throws Exception {
        return handle(screen, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
            .putExtra(EXTRA + "PLAYLIST", playlist));
    }

    private static Playlist playlist(String screen) {
        // Current position 1 in SHUFFLE mode, with one asset track and one stream track; the
        // round-trip tests check these fields.
        return new PlaylistBuilder(screen + "/radio_playlist", P + screen).setPosition(1)
            .setPlaylistMode(PlaylistMode.SHUFFLE)
            .addTracks(new String[] {"tune.wav", "http://127.0.0.1:18563/stream"},
                new String[] {"Tune", "Live"}, new String[] {"A tune.", "The station."},
                new String[] {"asset", "stream"}).build();
    }

    private static void assertBroadcast(String screen, String name, Intent broadcast) {
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, broadcast.getAction());
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // With no file present, exactly one broadcast comes back, and it carries NOT_FOUND and
        // echoes the file name.
        List<Intent> sent = load("Radio56345", 86400000L);
        assertEquals(1, sent.size());
        assertBroadcast("Radio56345", "PLAYLIST_NOT_LOADED", sent.get(0));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));

        // The JSON is cut off, so the file exists but cannot be parsed, which must give
        // ERROR_LOADING rather than NOT_FOUND.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", load("Radio56345", 86400000L).get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksAndTheRemotePlaylistThenSaves() throws Exception {
        // The request carries id, modes and owner but no tracks; the tracks come from the resource
        // array ids passed below.
        Playlist request = new PlaylistBuilder(app).setId("Radio56345/radio_playlist_337041_283381_56345")
            .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
            .setRepeatMode(RepeatMode.OFF).setOwner(P + "Radio56345").build();
        Intent extras = new Intent().putExtra(EXTRA + "PLAYLIST", request)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio56345_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio56345_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio56345_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio56345_track_types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Stopped in finally so the port is freed even if the handler throws.
        StationServer station = StationServer.start(18563);
        List<Intent> sent;
        try {
            sent = handle("Radio56345", "EXPAND", extras);
        } finally {
            station.stop();
        }

        // SAVE_AFTER_EXPANDING makes a second broadcast, PLAYLIST_SAVED, follow PLAYLIST_EXPANDED.
        assertEquals(2, sent.size());
        assertBroadcast("Radio56345", "PLAYLIST_EXPANDED", sent.get(0));
        Playlist expanded = sent.get(0).getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals(request.getId(), sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(P + "Radio56345", expanded.getActivityClassName());
        // By these checks: index 0 is an asset, 1 is the station's song.wav, 2 is a stream, and 3
        // and 4 are files on the station. Item 3 has its title and its artist from the tags filled
        // in.
        assertEquals(5, expanded.size());
        assertEquals(PlayerType.ASSET, expanded.getItem(0).getType());
        assertEquals("http://127.0.0.1:18563/files/song.wav", expanded.getItemUri(1));
        assertEquals(PlayerType.STREAM, expanded.getItem(2).getType());
        assertEquals("Evening Song", expanded.getItem(3).getTitle());
        assertEquals("Station Band", expanded.getItem(3).getArtist());
        assertEquals("http://127.0.0.1:18563/files/morning.wav", expanded.getItemUri(4));
        assertEquals(PlayerType.FILE, expanded.getItem(4).getType());
        assertBroadcast("Radio56345", "PLAYLIST_SAVED", sent.get(1));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveThenLoadAnswersTheSameTracks() throws Exception {
        Playlist saved = playlist("Radio56345");
        assertBroadcast("Radio56345", "PLAYLIST_SAVED", save("Radio56345", saved).get(0));

        List<Intent> sent = load("Radio56345", 86400000L);
        assertBroadcast("Radio56345", "PLAYLIST_LOADED", sent.get(0));
        Playlist loaded = sent.get(0).getParcelableExtra(EXTRA + "PLAYLIST");
        // matches is backed by field checks on owner, index, mode and a description, which must
        // all survive the round trip.
        assertTrue(loaded.matches(saved));
        assertEquals(P + "Radio56345", loaded.getActivityClassName());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
        assertEquals("The station.", loaded.getItem(1).getDescription());
    }

    @Test
    public void loadOfFileOlderThanMaxAgeAnswersStale() throws Exception {
        save("Radio56345", playlist("Radio56345"));
        // Sleeping 5 ms makes the file surely older than the 1 ms maximum age used next, so the
        // load answers STALE.
        Thread.sleep(5);

        Intent sent = load("Radio56345", 1L).get(0);
        assertBroadcast("Radio56345", "PLAYLIST_NOT_LOADED", sent);
        assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 accepts a file of any age.
        assertBroadcast("Radio56345", "PLAYLIST_LOADED", load("Radio56345", 0L).get(0));
    }

    @Test
    public void statusHelpersReportTheStoredStatus() throws Exception {
        // The wrapper stands in for a screen's context when calling the static helpers.
        ContextWrapper screen = new ContextWrapper(app);
        SharedPreferences prefs = app.getSharedPreferences(P + "Radio56345.PlaylistManager", 0);

        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // From these asserts, EXPANDING counts as loading and saving too, while LOADING and SAVING
        // each count only as themselves.
        assertTrue(Radio56345_PlaylistManager.isExpanding(screen));
        assertTrue(Radio56345_PlaylistManager.isLoading(screen));
        assertTrue(Radio56345_PlaylistManager.isSaving(screen));

        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Radio56345_PlaylistManager.isLoading(screen));
        assertFalse(Radio56345_PlaylistManager.isSaving(screen));
        assertFalse(Radio56345_PlaylistManager.isExpanding(screen));

        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(Radio56345_PlaylistManager.isSaving(screen));
        assertFalse(Radio56345_PlaylistManager.isLoading(screen));

        // A real load replaces the hand-written status with its own result, NOT_FOUND.
        load("Radio56345", 86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, Radio56345_PlaylistManager.getStatus(screen));
        assertFalse(Radio56345_PlaylistManager.isLoading(screen));
        assertFalse(Radio56345_PlaylistManager.isSaving(screen));
    }

    @Test
    public void everyManagerReportsAnExpandAfterACancelOnce() throws Exception {
        for (int n = 56344; n <= 56366; n++) {
            String screen = "Radio" + n;
            Class<?> type = Class.forName(P + screen + "_PlaylistManager");
            Service manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            // CANCEL reaches the manager through onStartCommand before the EXPAND is handled. The
            // expand must then send exactly one broadcast and store CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL", null, app, type), 0, 1);
            List<Intent> sent = handle(manager, screen, "EXPAND",
                new Intent().putExtra(EXTRA + "PLAYLIST", playlist(screen)).putExtra(EXTRA + "FILENAME", FILE));
            // The screen name is the assert message, so a failure names the manager.
            assertEquals(screen, 1, sent.size());
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(P + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
        }
    }

    @Test
    public void everyManagerLoadsMissingSavesAndLoads() throws Exception {
        for (int n = 56344; n <= 56366; n++) {
            String screen = "Radio" + n;
            // Each manager uses its own file name, so the first load finds nothing and then a save
            // followed by a load must return a matching playlist.
            Intent notLoaded = load(screen, 86400000L).get(0);
            assertBroadcast(screen, "PLAYLIST_NOT_LOADED", notLoaded);
            assertEquals(screen, "NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            Playlist saved = playlist(screen);
            assertBroadcast(screen, "PLAYLIST_SAVED", save(screen, saved).get(0));
            Intent loaded = load(screen, 86400000L).get(0);
            assertBroadcast(screen, "PLAYLIST_LOADED", loaded);
            assertTrue(screen, saved.matches((Playlist) loaded.getParcelableExtra(EXTRA + "PLAYLIST")));
        }
    }
}
