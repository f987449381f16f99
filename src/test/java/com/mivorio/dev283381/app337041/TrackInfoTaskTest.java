/*
 * Tests three AsyncTasks, each of which hands its result to a callback that here appends it to a
 * list, and DownloadTask2's page parser. Tags are seeded in ShadowMediaMetadataRetriever for the
 * asset and file tasks; the download test starts a StationServer on port 18563 and keeps a
 * listener connected while the statistics are fetched. The finish helper waits for each task to
 * deliver before its results are checked.
 */
package com.mivorio.dev283381.app337041;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Results are appended in order, and each task is finished before the next starts, so index i
     * is the i-th task's result.
     */
    private final List<TrackInfo> tracks = new ArrayList<TrackInfo>();
    private final List<StreamInfo> streams = new ArrayList<StreamInfo>();

    @Test
    public void assetTaskReadsTagsThroughFileDescriptor() throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd("Radio56344/tune.wav");
        // The source is built from the same descriptor, offset and length that the task is given,
        // so the seeded tags are found only if the task reads the asset through that descriptor.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tunes");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2012");

        finish(new AssetLoadTask(tracks::add).execute(fd));

        assertEquals(1, tracks.size());
        assertEquals("Station Band", tracks.get(0).getArtist());
        assertEquals("Tunes", tracks.get(0).getAlbum());
        assertEquals("2012", tracks.get(0).getYear());
    }

    @Test
    public void fileTaskReadsRemoteTagsAndDeliversNullWhenUnreadable() throws Exception {
        String uri = context.getString(R.string.station_file_url);
        // The remote file's tags are keyed by the URI string; only the artist is seeded, so the
        // year comes back null.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Station Band");
        finish(new FileTask(tracks::add).execute(uri));
        assertEquals("Station Band", tracks.get(0).getArtist());
        assertNull(tracks.get(0).getYear());

        String broken = "/sdcard/broken.mp3";
        // The retriever throws for this path; the task must deliver null instead of failing, so
        // tracks gains a null second entry.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        finish(new FileTask(tracks::add).execute(broken));
        assertEquals(2, tracks.size());
        assertNull(tracks.get(1));
    }

    @Test
    public void downloadTaskReadsStationStatisticsAndOfflineWhenStationIsDown() throws Exception {
        StationServer station = StationServer.start(18563);
        String uri = context.getString(R.string.station_stream_url);
        InputStream listener = null;
        try {
            // Opening the stream and reading one byte makes this a listener, which the statistics
            // must count: current, peak and unique listeners of 1.
            listener = new URL(uri).openStream();
            listener.read();
            finish(new DownloadTask2(streams::add).execute(uri));
        } finally {
            if (listener != null)
                listener.close();
            station.stop();
        }
        StreamInfo info = streams.get(0);
        assertEquals(1, info.getStatus());
        assertEquals(1, info.getCurrentListeners());
        assertEquals(1, info.getPeakListeners());
        assertEquals(32, info.getMaxListeners());
        assertEquals(1, info.getUniqueListeners());
        assertEquals(64, info.getBitrate());
        assertTrue(info.getSongTitle().startsWith("Station Band - "));

        // After the station stops, the second fetch must give status 0, and as a new object, not
        // the shared StreamInfo.empty() instance.
        finish(new DownloadTask2(streams::add).execute(uri));
        assertNotSame(StreamInfo.empty(), streams.get(1));
        assertEquals(0, streams.get(1).getStatus());
    }

    @Test
    public void statisticsKeepCommasInSongTitleAndOtherPagesFail() throws Exception {
        // In "2,0,5,100,3,128,…" the second field is the status (0) and the fifth is the unique
        // listeners (3); everything after the sixth comma is the song title, commas included, and
        // a page without these fields throws IOException.
        StreamInfo info = DownloadTask2.parse("<HTML><BODY>2,0,5,100,3,128,Band, The - Song</BODY></HTML>");
        assertEquals(0, info.getStatus());
        assertEquals(3, info.getUniqueListeners());
        assertEquals("Band, The - Song", info.getSongTitle());
        try {
            DownloadTask2.parse("<html><body>Station</body></html>");
            fail();
        } catch (IOException expected) {
        }
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Each pass sleeps 25 ms, then idles the main looper so the result posted there is
        // delivered and the status can turn FINISHED; 400 passes cap the wait at about 10 s before
        // the assertion fails.
        for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
