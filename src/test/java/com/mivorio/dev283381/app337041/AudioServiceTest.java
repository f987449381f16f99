/*
 * Tests AudioService playback control under Robolectric's shadow media player, which plays nothing
 * and reports each registered source as 3000 ms long. Setup binds the service with a START intent,
 * takes the instance out of its binder and hands it a three-track playlist built from the
 * Radio56344 resources. Tests send commands the way screens do, then check the playlist state and
 * the broadcasts the service sent. Advancing the main looper clock stands in for time passing, so
 * track ends and position updates happen only when a test asks for them.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev283381.app337041.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    /** Registers Radio56344's tracks (asset, file, stream), each 3 s long, binds and hands over. */
    @Before
    public void bindAndSetPlaylist() throws IOException {
        // The shadow names a data source opened from a file descriptor by its offset, so the asset
        // can be registered under a name the player will also build.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to read its start offset inside the package, and it is closed
        // at once.
        AssetFileDescriptor asset = app.getAssets().openFd("Radio56344/tune.wav");
        asset.close();
        // MediaInfo(3000, 0) gives each of the three sources a 3000 ms duration and no preparation
        // delay, so playback is ready as soon as the looper idles.
        for (String source : new String[] {"asset@" + asset.getStartOffset(),
                app.getString(R.string.station_file_url), app.getString(R.string.station_stream_url)})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(3000, 0));

        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class)
            .putExtra(P + "extra.PLAYER_TYPE", 3);
        // onBind returns a ServiceBinder whose getService hands back the bound instance; the casts
        // depend on that.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, bind)
            .create().get().onBind(bind)).getService();
        // From the tests' checks, index 0 shows "Bundled tune 56344", index 1 shows "Remote song"
        // and index 2 shows "Live station".
        playlist = new PlaylistBuilder(app).setId("Radio56344/radio_playlist_337041_283381_56344")
            .addTracks(app, R.array.Radio56344_track_files, R.array.Radio56344_track_titles,
                R.array.Radio56344_track_descriptions, R.array.Radio56344_track_types)
            .setOwner(P + "Radio56344").build();
        service.setPlaylist(playlist);
        service.refresh();
    }

    /** Sends a start command as the screens do and runs what it posts. */
    static void send(AudioService service, String action, int index) {
        // startId is always 1, and commands that take no track pass -1 as the index.
        service.onStartCommand(new Intent(action, null, RuntimeEnvironment.getApplication(),
            service.getClass()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Idling runs what the command posted, so the state is settled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values of extra P + extra of the broadcasts with action P + action, in order. */
    static List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<String>();
        // Only intents in CATEGORY_DEFAULT are counted. String.valueOf turns enum and number
        // extras into text such as "Playing" or "1000".
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (intent.getAction().equals(P + action) && intent.hasCategory(Intent.CATEGORY_DEFAULT))
                values.add(String.valueOf(intent.getExtras().get(P + extra)));
        return values;
    }

    @Test
    public void playsPausesAndResumesTrack() {
        send(service, service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", broadcasts("broadcast.STATE_CHANGED", "extra.STATE").toString());
        assertEquals("[Remote song]", broadcasts("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT").toString());
        // One simulated second must produce exactly one position broadcast, at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[1000]", broadcasts("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION").toString());

        send(service, service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, playlist.getPlaybackState());
        // Resuming the same index adds only Paused then Playing, with no second Preparing.
        send(service, service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing, Paused, Playing]",
            broadcasts("broadcast.STATE_CHANGED", "extra.STATE").toString());
    }

    @Test
    public void nextAndPreviousMoveTheIndexAndStopStops() {
        send(service, service.getPlayAction(), 1);
        // Starting from index 1, next moves to 2 and previous moves back to 1.
        send(service, service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Live station", service.getNowPlayingText());
        send(service, service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        send(service, service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, playlist.getPlaybackState());
        List<String> states = broadcasts("broadcast.STATE_CHANGED", "extra.STATE");
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Each block idles 4 s, past the 3 s track, so each sees one track end. With OFF at the
        // last index 2, playback stops and the index becomes -1. ONE_TRACK replays index 1, and
        // ALL_TRACKS wraps from 2 to 0.
        service.setRepeatMode(RepeatMode.OFF);
        send(service, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Bundled tune 56344", service.getNowPlayingText());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void refusedDataSourceBroadcastsError() {
        // Setting this source now throws, so playing index 1 must broadcast one error naming the
        // track and leave the service Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.station_file_url)),
            new IOException("refused"));
        send(service, service.getPlayAction(), 1);
        assertEquals("[Unable to play Remote song.]",
            broadcasts("broadcast.ERROR", "extra.ERROR_MESSAGE").toString());
        assertEquals(PlaybackState.Stopped, service.getState());
    }
}
