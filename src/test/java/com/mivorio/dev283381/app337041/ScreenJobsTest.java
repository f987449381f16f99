/*
 * End-to-end tests that run once for each of 23 screen activities, each named by its simple class
 * name and launched through its home-screen intent. Setup starts the Host, builds and resumes the
 * screen, waits until its list adapter is set, then takes the AudioService from the Host so tests
 * can read the player's state directly. The helpers click views, menu items, list rows and context
 * items, and every one pumps the Host afterwards so the service's response reaches the screen
 * before the next assertion. The tests cover the player buttons, shuffle and repeat and their
 * saved preferences, restoring after a restart, the list contents, sharing, and the track info
 * dialogs.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen's jobs, run from its launcher entry in the host as a user would run them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Each row is a screen's simple class name; "{0}" puts that name into each test's display
     * name, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio56344"}, {"Radio56345"}, {"Radio56346"}, {"Radio56347"}, {"Radio56348"}, {"Radio56349"}, {"Radio56350"}, {"Radio56351"}, {"Radio56352"}, {"Radio56353"}, {"Radio56354"}, {"Radio56355"}, {"Radio56356"}, {"Radio56357"}, {"Radio56358"}, {"Radio56359"}, {"Radio56360"}, {"Radio56361"}, {"Radio56362"}, {"Radio56363"}, {"Radio56364"}, {"Radio56365"}, {"Radio56366"}});
    }

    private final Class<? extends SherlockListActivity> screenClass;
    private ActivityController<? extends SherlockListActivity> controller;
    private SherlockListActivity screen;
    private AudioService service;

    /**
     * The name is resolved in this test's package; construction fails with ClassNotFoundException
     * if no such class exists, or ClassCastException if it is not a SherlockListActivity.
     */
    public ScreenJobsTest(String name) throws ClassNotFoundException {
        screenClass = Class.forName(getClass().getPackage().getName() + "." + name)
            .asSubclass(SherlockListActivity.class);
    }

    @Before
    public void launch() throws Exception {
        // Host is started before the screen is built and stopped in stop() after each test.
        Host.start();
        // Started from its home-screen entry, as Android would.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), screenClass.getName());
        // A null result means the manifest gives this screen no launcher entry, and the test fails
        // before the screen is built.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0) != null);
        // setup() takes the activity through create, start and resume; its adapter is only set
        // later, so the next line keeps pumping the Host until it appears.
        controller = Robolectric.buildActivity(screenClass, main).setup();
        screen = controller.get();
        Host.pumpUntil(() -> screen.getListAdapter() != null);
        // Taken after the list has loaded; the tests read playback state, playlist and modes from
        // this instance instead of from the screen.
        service = Host.service(AudioService.class);
    }

    @After
    public void stop() {
        Host.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.pump();
    }

    private void clickRow(int position) throws Exception {
        // A null view is passed, with the position used as both position and row id; nothing here
        // checks the range, which badRowIndexPlaysNothing relies on.
        screen.getListView().performItemClick(null, position, position);
        Host.pump();
    }

    private void contextItem(int group, int position) throws Exception {
        // The item's id carries the row position and its group picks the action: the tests below
        // use group 4 to share and group 6 to show track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.pump();
    }

    /**
     * Returns the first row whose item has the given player type, scanning from row 0; if the
     * screen has no such row it throws AssertionError, which fails the test.
     */
    private int indexOfType(PlayerType type) {
        for (int i = 0; i < screen.getListAdapter().getCount(); i++)
            if (((AudioItem) screen.getListAdapter().getItem(i)).getType() == type)
                return i;
        throw new AssertionError("no " + type + " track");
    }

    /**
     * Reads from the preferences file named after AudioActivity, not from this screen's own
     * preferences; returns null when the key was never written.
     */
    private String pref(String key) {
        return screen.getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity",
            Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void rowClickPlaysAndButtonsControlThePlayer() throws Exception {
        // Row 1 is played, so the next and prev buttons below are expected to reach index 2 and
        // then come back to 1; every screen therefore needs at least three rows.
        clickRow(1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(((AudioItem) screen.getListAdapter().getItem(1)).getTitle(), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Moving the main looper's clock two seconds ahead makes the elapsed-time label read
        // "0:02" in minutes:seconds form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // The time blinks while paused and stays while playing.
        boolean blinked = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            blinked |= !shown(R.id.time_current);
        }
        assertTrue(blinked);
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(shown(R.id.time_current));
        }

        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void menuAndIndicatorsSetShuffleAndRepeat() throws Exception {
        clickRow(0);
        menu(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // Modes are saved as their enum names under PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // A rotation reloads the playlist and keeps the chosen repeat mode.
        controller.recreate();
        screen = controller.get();
        Host.pump();
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());
        String name = screenClass.getSimpleName();
        // Only screens whose tracks name a playlist have something for refresh to expand, so the
        // refresh check runs just for them.
        if (Playlist.isExpandable(screen, id(name + "_track_types"), id(name + "_track_files"))) {
            // So does expanding it again.
            menu(R.id.refresh);
            assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());
        }

        // From ALL_TRACKS, one click on the repeat indicator lands on OFF and shows the
        // repeat_is_off toast; each click on the shuffle indicator flips between SEQUENTIAL and
        // SHUFFLE.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, service.getPlaylist().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());

        // At this point the screen reports that there is no current track, through a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playingTrackAndListPositionSurviveARestart() throws Exception {
        // Stopping the screen saves the playing index under "currentTrack" in its own preferences;
        // after restart and resume the same title must show, with the pause button, meaning
        // playback carried on.
        clickRow(2);
        controller.pause().stop();
        assertEquals(2, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        controller.restart().resume();
        Host.pump();
        assertEquals(((AudioItem) screen.getListAdapter().getItem(2)).getTitle(), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void listShowsTheStationsTracksExpandedWhereTheyNameAPlaylist() throws Exception {
        String name = screenClass.getSimpleName();
        String[] files = screen.getResources().getStringArray(id(name + "_track_files"));
        // The first row's title must be the first entry of the station's title array.
        assertEquals(screen.getResources().getStringArray(id(name + "_track_titles"))[0],
            ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
        if (Playlist.isExpandable(screen, id(name + "_track_types"), id(name + "_track_files"))) {
            // The remote playlist entry gives way to the station's two songs.
            assertEquals(files.length + 1, screen.getListAdapter().getCount());
            // Refreshing must record SAVED as the PlaylistManager's STATUS and leave the row count
            // unchanged; on other screens that status is never written and reads as null.
            menu(R.id.refresh);
            assertEquals("SAVED", managerStatus(name));
            assertEquals(files.length + 1, screen.getListAdapter().getCount());
        } else {
            assertEquals(files.length, screen.getListAdapter().getCount());
            assertEquals(null, managerStatus(name));
        }
    }

    /**
     * Each screen has its own PlaylistManager preferences file, named from its simple class name.
     */
    private String managerStatus(String name) {
        return screen.getSharedPreferences("com.mivorio.dev283381.app337041." + name + ".PlaylistManager",
            Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Looks up an array resource id by name at runtime; getIdentifier gives 0 when no array has
     * that name.
     */
    private int id(String array) {
        return screen.getResources().getIdentifier(array, "array", screen.getPackageName());
    }

    @Test
    public void badRowIndexPlaysNothing() throws Exception {
        // Count plus 3 is past the last row, so the player must stay Stopped.
        clickRow(screen.getListAdapter().getCount() + 3);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // Group 4 on a remote file row must start an ACTION_SEND whose text is the listening_to
        // string filled with the title, a space and the item's URI.
        int remote = indexOfType(PlayerType.FILE);
        contextItem(4, remote);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        AudioItem item = (AudioItem) screen.getListAdapter().getItem(remote);
        assertEquals(screen.getString(R.string.listening_to, item.getTitle() + " " + item.getUri()),
            sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        // A remote song's tags name its artist only: the album row is hidden.
        contextItem(6, indexOfType(PlayerType.FILE));
        // pumpUntil's result is asserted, so the test fails if the artist never shows; the album
        // row must then be hidden, which dialogText reports as null.
        assertTrue(Host.pumpUntil(() -> dialogText(R.id.artist_text) != null));
        assertEquals(null, dialogText(R.id.album_text));
        // Removing managed dialog 2 makes the next showDialog build it afresh, so the asset
        // track's tags fill a new dialog.
        screen.removeDialog(2);

        contextItem(6, indexOfType(PlayerType.ASSET));
        assertTrue(Host.pumpUntil(() -> "2012".equals(dialogText(R.id.year_text))));
        assertEquals("Station Band", dialogText(R.id.artist_text));

        // Clearing the latest dialog record means dialogText reads only the dialog shown again
        // after the rotation.
        ShadowDialog.reset();
        controller.recreate();
        // Android shows the screen's managed dialog again; Robolectric leaves that to the host.
        controller.get().showDialog(2);
        Host.pump();
        assertEquals("Station Band", dialogText(R.id.artist_text));
    }

    @Test
    public void tuneInfoLookupGoesOnAfterRotationWhileThePlaylistLoads() throws Exception {
        // The executor drops every task, so the lookup never runs and its progress dialog 3 is
        // still pending when the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextItem(6, indexOfType(PlayerType.ASSET));
        controller.recreate();
        // Android shows the pending lookup's progress dialog again, before the playlist has loaded.
        controller.get().showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationsStatisticsOrThatItIsOffline() throws Exception {
        int stream = indexOfType(PlayerType.STREAM);
        contextItem(6, stream);
        assertTrue(Host.pumpUntil(() -> dialogText(R.id.shoutcast_text) != null));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The stream's title ends with the song that Host.station reports as now playing.
        assertTrue(dialogText(R.id.title_text).endsWith(Host.station.nowPlaying()));

        // Android prepares a managed dialog each time it shows; Robolectric only when it creates it.
        screen.removeDialog(2);
        // With the station stopped and the dialog record cleared, the next lookup must report the
        // offline status.
        Host.station.stop();
        ShadowDialog.reset();
        contextItem(6, stream);
        assertTrue(Host.pumpUntil(() -> dialogText(R.id.shoutcast_text) != null));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Lookups are collected instead of run, so the dialog can be cancelled before any
        // background work starts; running them afterwards must still leave the title unset.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        contextItem(6, indexOfType(PlayerType.FILE));
        ShadowDialog.getLatestDialog().cancel();
        Host.pump();
        for (Runnable lookup : lookups)
            lookup.run();
        Host.pump();
        assertEquals(null, dialogText(R.id.title_text));
    }

    /** The text of a view in the track info dialog once it shows, else null. */
    private String dialogText(int id) {
        // Null also covers a dialog that is missing or closed and a view that is absent or hidden,
        // so waiting and hidden-row checks share one test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null
            || dialog.findViewById(id).getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
