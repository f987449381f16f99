/*
 * Tests SoundboardService's URL start action and its skip action by calling the service directly
 * and idling the main looper. Before each test the media player shadow is given media info for the
 * station's file and stream URLs, so both sources can be prepared and played.
 */
package com.mivorio.dev283381.app337041;

import static com.mivorio.dev283381.app337041.AudioServiceTest.P;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void createService() {
        // MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay.
        for (int source : new int[] {R.string.station_file_url, R.string.station_stream_url})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(source)), new MediaInfo(3000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    @Test
    public void urlPlaysTheGivenUri() {
        String url = app.getString(R.string.station_file_url);
        // The action is P followed by "soundboard.action.URL", with the URL as the intent's data;
        // the service is called directly with start id 1.
        service.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse(url), app,
            SoundboardService.class), 0, 1);
        // Idling runs the work posted to the main thread, after which the service must be Playing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackState.Playing, service.getState());
        // The foreground notification's text must be the URL followed by " (playing)".
        assertEquals(url + " (playing)", shadowOf(service).getLastForegroundNotification()
            .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void skipMovesOn() {
        // The playlist is built from the Radio56344 arrays starting at position 1, so a skip must
        // move it to index 2 and play it, with "Live station" as the now-playing text.
        Playlist playlist = new PlaylistBuilder(app).setId("Radio56344/radio_playlist_337041_283381_56344")
            .addTracks(app, R.array.Radio56344_track_files, R.array.Radio56344_track_titles,
                R.array.Radio56344_track_descriptions, R.array.Radio56344_track_types)
            .setPosition(1).build();
        service.setPlaylist(playlist);
        AudioServiceTest.send(service, service.getSkipAction(), -1);

        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Live station", service.getNowPlayingText());
    }
}
