/*
 * Tests the audio cache service under Robolectric against a local station server that is started
 * once for the whole class. Each test builds a fresh AudioCacheService and drives it with
 * start-command intents or its direct methods. The test then plays the system's part: it takes the
 * worker intent the service started from the shadow application and runs that worker's
 * onHandleIntent itself. Results are read from the broadcasts the service sent. await finds them
 * by idling the main looper and polling until a named one appears, so tests clear the broadcast
 * list where an earlier copy would match too early.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to every action, extra and broadcast name used below.
     */
    private static final String P = "com.mivorio.dev283381.app337041.";
    private static StationServer station;

    private Application app;
    private AudioCacheService service;
    private String song;

    @BeforeClass
    public static void startStation() throws Exception {
        // The song URL read in createService must point at this port for downloads to reach the
        // server.
        station = StationServer.start(18563);
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        // Other tests build sibling URLs by replacing "song.wav" or cutting at "/files/", so this
        // resource must contain both parts.
        song = app.getString(R.string.station_file_url);
        // The service is created but never started; tests call onStartCommand on it directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadCachesTheFileThenFindsItInCacheAndDeletesIt() throws Exception {
        Intent download = command("DOWNLOAD").putExtra(P + "extra.FROM_URI", song);
        // This makes the service start a FileDownloader, which runDownloader then runs
        // synchronously on the test thread.
        service.onStartCommand(download, 0, 1);
        runDownloader();
        await("DOWNLOADED");
        List<String> sent = actions();
        int downloading = sent.indexOf(P + "AudioCache.broadcast.DOWNLOADING");
        // indexOf gives -1 when an action was never sent, so the first clause requires DOWNLOADING
        // to exist and the second requires it before DOWNLOADED.
        assertTrue(downloading >= 0 && downloading < sent.indexOf(P + "AudioCache.broadcast.DOWNLOADED"));
        File file = new File(service.getFilePath(song));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertTrue(file.length() > 0 && service.isCached(song));

        // The URL is now cached and no downloader is run for this start, so the answer has to come
        // from the cache state alone.
        service.onStartCommand(download, 0, 2);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        service.onStartCommand(command("DELETE").putExtra(P + "extra.FROM_URI", song), 0, 3);
        await("DELETED");
        // Both the file on disk and the cached flag must be gone.
        assertFalse(file.exists() || service.isCached(song));
    }

    @Test
    public void cancelledDownloadKeepsNoPartialFile() throws Exception {
        String slow = song.replace("song.wav", "slow.wav");
        // Both flags are passed as false; the downloader runs on its own thread so the cancel can
        // arrive while it is still running.
        service.startDownload(slow, false, false);
        Intent start = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(start));
        thread.start();
        File file = new File(service.getFilePath(slow));
        // Waits up to 500 × 10 ms, about 5 s, for the first bytes to reach disk so that the cancel
        // lands mid-download. If none arrive, the loop just ends.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        await("DOWNLOADING");
        // Cleared so that the STATUS_CHANGE awaited below can only be one sent after the cancel.
        shadowOf(app).clearBroadcastIntents();
        service.cancelDownload(slow);
        Intent cancel = started(FileDownloader.class);
        // The cancel goes to the same downloader instance whose worker thread is still busy with
        // the download.
        downloader.onStartCommand(cancel, 0, 2);
        thread.join();
        // IntentService hands the cancel on to onHandleIntent as well.
        downloader.onHandleIntent(cancel);
        await("STATUS_CHANGE");
        assertEquals(CacheState.CANCELLED, service.getStatus(slow));
        assertFalse(file.exists());
    }

    @Test
    public void webPageMissingFileAndMissingUriAreErrors() throws Exception {
        String base = song.substring(0, song.indexOf("/files/"));
        // One URL is a page outside /files/ and the other is a file that is not there; both must
        // end in ERROR and leave no file.
        for (String uri : new String[] {base + "/page.html", base + "/files/none.wav"}) {
            service.startDownload(uri, false, false);
            runDownloader();
            await("ERROR");
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            // Without this, the next round's await would match this round's ERROR.
            shadowOf(app).clearBroadcastIntents();
        }

        // An intent with no extras, so the downloader gets no URI at all.
        Intent noUri = new Intent(app, FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, noUri).create().get().onHandleIntent(noUri);
        // The list was cleared at the end of the loop, so index 0 is this run's broadcast.
        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "FileDownloader.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters),
            error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // Sets path, cached flag and progress 1500 with PAUSED by hand; all four must survive a
        // save and load.
        service.setFilePath(song, "/cache/song.wav");
        service.setCached(song, true);
        service.setProgressStatus(song, 1500, CacheState.PAUSED);
        service.onStartCommand(command("SAVE_CACHE"), 0, 1);
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        await("SAVED");

        // A second instance holds none of the first one's entries in memory, so what it reports
        // must come from the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestFile("com.mivorio.dev283381.app337041_cache.dat");
        Intent load = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        await("LOADED");
        assertEquals("/cache/song.wav", restarted.getFilePath(song));
        assertTrue(restarted.isCached(song));
        assertEquals(CacheState.PAUSED, restarted.getStatus(song));
        assertEquals(1500, restarted.getItem(song).progress);
    }

    private Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** The intent AudioCacheService last started, which must be for the given service. */
    private Intent started(Class<?> type) {
        // Takes the intent off the shadow's queue, so each start is taken once; if none is queued,
        // the null fails at getComponent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), start.getComponent().getClassName());
        return start;
    }

    /** Runs the download AudioCacheService started, as the system would. */
    private void runDownloader() {
        Intent start = started(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, start).create().get().onHandleIntent(start);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Delivers the broadcasts sent so far, waiting for background work, until AudioCache sends this one. */
    private Intent await(String broadcast) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. The list is copied because a downloader thread may
        // add broadcasts while it is being read, and the first match wins.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast);
    }
}
