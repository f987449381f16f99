/*
 * A list screen for a radio playlist built from resource arrays. It plays, pauses, stops and steps
 * through tracks and offers per-track actions such as ringtone, share, track info and caching.
 * onCreate either asks the playlist manager service to load a saved playlist or builds one
 * directly, and the manager's answers arrive through PlaylistManagerReceiver. onStart binds to
 * AudioService and registers three receivers that write service state into the shared fields
 * seekBar, timeView and statusText; onStop reverses each of these steps. Static helper methods
 * give the receiver classes access to private UI methods.
 */
package com.mivorio.dev283381.app337041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * The Audio List activity plays audio files.
 */
public class Radio56365 extends SherlockListActivity implements View.OnClickListener {
    /** Dialog with general progress. */
    private static final int DIALOG_PROGRESS = 0;

    /** Dialog showing the track information. */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog displayed while track information is being retrieved.
     */
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Preference key for the player state of the playlist.
     */
    private static final String STATE_PLAYER_STATE = "playerState";

    /**
     * Preference key for the current track of the playlist.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for the list view state.
     */
    private static final String STATE_LIST_STATE = "listState";

    /** The ID of the theme used to display the app. */
    int themeId = -1;

    /** The player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Audio playback service.
     */
    AudioService audioService;

    /**
     * Cache management service.
     */
    AudioCacheService cacheService;

    /**
     * True when we are bound to the audio cache service.
     */
    boolean cacheBound;

    /** The task that is loading cache state. */
    private CacheStateSyncTask loadTask;

    /** Background loader of this activity. */
    TrackInfoLoader backgroundLoader;

    /**
     * True if the playlist can be expanded by the playlist manager and should be saved when the activity is
     * stopped.
     */
    private boolean playlistExpandable;

    /** True while the activity is retaining its instance across a configuration change. */
    private boolean configChanging;

    /**
     * Toast displayed with temporary status messages.
     */
    private Toast statusToast = null;

    /**
     * True when we are bound to the audio service.
     */
    boolean serviceBound = false;

    /**
     * True when binding to the service has been requested.
     */
    private boolean bindRequested = false;

    /**
     * True if the play and pause buttons have already been setup.
     */
    boolean togglesSetup = false;

    /**
     * Broadcast receiver used to receive results from the ringtone service.
     */
    private Radio56365$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver used to receive playlist manager results.
     */
    private Radio56365$PlaylistManagerReceiver playlistReceiver;

    /**
     * Broadcast receiver used to receive information broadcast from the audio service.
     */
    private Radio56365$AudioServiceReceiver audioReceiver;

    /**
     * True if ringtone options should be displayed in the context menu.
     */
    private boolean ringtoneEnabled = false;

    /**
     * True if notification options should be displayed in the context menu.
     */
    private boolean notificationEnabled = false;

    /**
     * True if alarm options should be displayed in the context menu.
     */
    private boolean alarmEnabled = false;

    /**
     * True if the share option should be displayed in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * True if a share entry should be shown in the action bar for the currently playing content.
     */
    private boolean shareActionVisible = false;

    /**
     * Handler used to post UI updates.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Keeps track of the audio service connection state.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection5(this);

    /**
     * Keeps track of the audio cache service connection state.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection10(this);

    /**
     * Progress controller that blinks the time view while playback is paused.
     */
    ProgressController progressController = new ProgressController(new ControlsVisibilityBlinker(this));

    /**
     * Runnable used to update the progress indicator.
     */
    Runnable positionUpdater = new PlaybackProgressUpdater(this);

    /** The playlist used by this audio list. */
    Playlist playlist;

    /**
     * View displayed inside track info dialog.
     */
    private View trackInfoView;

    /**
     * Title of the track currently displayed in the track info dialog.
     */
    String trackTitle;

    /**
     * Album of the track currently displayed in the track info dialog.
     */
    String trackAlbum;

    /**
     * Artist of the track currently displayed in the track info dialog.
     */
    String trackArtist;

    /**
     * Year of the track being displayed in the track info dialog.
     */
    String trackYear;

    /**
     * Shoutcast information for the track being displayed in the track info dialog.
     */
    String trackShoutcast;

    /**
     * Description of the track currently displayed in the track info dialog.
     */
    String trackDescription;

    /**
     * Track whose information is being retrieved.
     */
    AudioItem trackInfoItem;

    /**
     * True if the track info dialog is displayed.
     */
    boolean showingTrackInfo;

    /**
     * The task used to get track information.
     */
    TrackInfoTask pendingTask;

    /**
     * Saved scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Offset added to list positions to get playlist indexes.
     */
    private int listOffset;

    /**
     * Status text to restore in the track title view.
     */
    String statusText;

    /**
     * View showing the track title.
     */
    private TextView titleView;

    /**
     * The album art view.
     */
    private ImageView albumArtView;

    /**
     * Looked up lazily with findViewById. updatePlayPauseButtons shows exactly one of play and
     * pause; stop only receives the click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The seek bar showing the playback position.
     */
    SeekBar seekBar;

    /**
     * Time view showing the playback position.
     */
    TextView timeView;

    /**
     * The list state when the saved instance state is restored.
     */
    private Parcelable listState;

    /** The refresh action to display while the playlist is refreshing. */
    private MenuItem refreshItem;

    /** True if the refresh progress should be shown as soon as the refresh item exists. */
    private boolean refreshPending;

    /** True if a refresh item should be visible in the action bar. */
    private boolean refreshNeeded;

    /**
     * Formats a playback position for display.
     */
    static String formatTime(final int position) {
        // Receivers use this to turn POSITION_CHANGED values into the time text.
        return TimeFormatter.format(position);
    }

    /**
     * Refreshes the list of the specified activity.
     */
    static void refreshListFor(final Radio56365 activity, final ListView listView) {
        // Lets the receivers reach the private refreshList.
        activity.refreshList(listView);
    }

    /**
     * Returns a fixed false. Every call in this document uses it as a statement and drops the
     * result, as with seekBarEnabled, nowPlayingTextEnabled and cacheEnabled.
     */
    static boolean albumArtEnabled() {
        return false;
    }

    /**
     * Returns true if the specified URI has a cached file.
     */
    static boolean isCached(final Radio56365 activity, final String uri) {
        // Returns false when no cache service is bound or the URI is null or empty. Otherwise it
        // checks whether the file at the cache service's path for that URI exists on disk.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the track that is currently played.
     */
    static void syncServicePlaylist(final Radio56365 activity, final Playlist loadedPlaylist) {
        // Does nothing when no service is bound or nothing was loaded. Otherwise the service
        // always ends up holding loadedPlaylist, with the current index adjusted where needed.
        if (activity.audioService != null && loadedPlaylist != null) {
            // Read before setPlaylist below replaces it.
            final Playlist oldPlaylist = activity.audioService.getPlaylist();

            // When the service had no playlist, the loaded one is handed over with its own index
            // and state.
            if (oldPlaylist != null) {
                // When the service still holds this activity's playlist with the same tracks, the
                // loaded playlist keeps its own track index and only takes over the playback state.
                if (!oldPlaylist.matches(activity.playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that playlist and
                    // the loaded one is not pushed.
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The old index is trusted only while it still points at the item the service
                    // is actually playing.
                    int newTrack = oldPlaylist.getCurrentIndex();

                    // Example: the old index is 3 but the service plays a different item, or the
                    // index is -1. The playing item is then searched for in the loaded playlist,
                    // first as an item and then by URI. If the service has no current item or the
                    // search misses, newTrack is -1.
                    if (newTrack == -1
                            || !AudioItem.isSame(oldPlaylist.getItem(newTrack),
                                    activity.audioService.getCurrentItem())) {
                        final AudioItem audioItem = activity.audioService.getCurrentItem();

                        if (audioItem != null) {
                            newTrack = loadedPlaylist.indexOf(audioItem);

                            if (newTrack == -1) {
                                newTrack = loadedPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            newTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(newTrack)) {
                        loadedPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // The playback state always follows the service, so a paused or playing session is
                // not shown as stopped after a reload.
                loadedPlaylist.setPlaybackState(activity.audioService.getState());
            }

            // Every setPlaylist in this class is followed by refresh on the service.
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.refresh();
        }
    }

    /**
     * Updates the play and pause buttons of the specified activity.
     */
    static void showPlayingControls(final Radio56365 activity, final boolean playing) {
        // Lets the receivers reach the private updatePlayPauseButtons.
        activity.updatePlayPauseButtons(playing);
    }

    static boolean seekBarEnabled() {
        return true;
    }

    static boolean nowPlayingTextEnabled() {
        return true;
    }

    /**
     * Clears the pending track-info item; the return value is always null.
     */
    static AudioItem clearTrackInfoItem(final Radio56365 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static boolean cacheEnabled() {
        return false;
    }

    /**
     * Resets the saved dialog scroll offset to the top; the return value is always 0.
     */
    static int resetTrackInfoScroll(final Radio56365 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the reference to the track info task without cancelling it; the return value is always
     * null.
     */
    static TrackInfoTask clearPendingTask(final Radio56365 activity) {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Sets the track title of the specified activity.
     */
    static void showTrackTitle(final Radio56365 activity, final String title) {
        activity.setTrackTitle(title);
    }

    /**
     * Sets the time text of the specified activity.
     */
    static void showCurrentTime(final Radio56365 activity, final String time) {
        activity.setCurrentTime(time);
    }

    /**
     * Stops the blinking of the time view and shows it.
     */
    static void stopTimeBlink(final Radio56365 activity) {
        // Without a time view the controller is not stopped either. Setting VISIBLE after stopping
        // makes sure the time shows no matter which visibility the blink left it in.
        if (activity.progressController != null && activity.timeView != null) {
            activity.progressController.stop();
            activity.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the time view to the start.
     */
    static void resetPosition(final Radio56365 activity) {
        // onStop sets seekBar to null, so it is looked up again from the layout.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        // Goes through setCurrentTime, which also looks up the time view if it was not found yet.
        activity.setCurrentTime("0:00");
    }

    /**
     * Starts blinking the time view.
     */
    static void startTimeBlink(final Radio56365 activity) {
        // Unlike stopTimeBlink, this needs no time view reference.
        if (activity.progressController != null) {
            activity.progressController.start();
        }
    }

    /**
     * Drops the background loader reference; the return value is always null.
     */
    static TrackInfoLoader clearBackgroundLoader(final Radio56365 activity) {
        activity.backgroundLoader = null;
        return null;
    }

    /**
     * Returns a text describing the specified track for sharing.
     */
    private String describeTrack(final AudioItem file) {
        // Builds "title (artist, album, year)" using only the parts that are present, then appends
        // the URI if it is shareable. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)". An item with no title uses its URI, or an empty string when
        // there is no URI.
        String description;

        if (file != null) {
            description = file.getTitle();

            if (description != null && description.length() > 0) {
                final String artist = file.getArtist();
                final String album = file.getAlbum();
                final String year = file.getYear();
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // With none of artist, album and year present, no parentheses are added and the
                // title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    description = details + ")";
                }

                // A shareable URI goes after a space, for example "Song (A, 1999) " followed by
                // the URI.
                if (file.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + file.getUri();
                }
            } else {
                final String uri = file.getUri();

                if (uri != null && uri.length() > 0) {
                    description = file.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        // An empty description stays empty instead of filling the listening_to template, which
        // lets callers put in the app title instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony. Each
     * failed check shows its own toast. Otherwise SetRingtoneService does the work, and its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        final String label = getTypeLabel(type);
                        final String message = getString(R.string.unable_to_set_live_stream, label);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as telephony being available.
                        // PHONE_TYPE_NONE blocks only TYPE_RINGTONE; notification and alarm sounds
                        // are still set.
                        boolean telephonyAvailable = tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;

                        if (!telephonyAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String label = getTypeLabel(type);
            final String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label of the specified ringtone type.
     */
    private String getTypeLabel(final int type) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException. In
        // this class, setAsRingtone is only called with those three.
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Expands the playlist.
     */
    final void expandPlaylist() {
        // Asks Radio56365_PlaylistManager to fill a playlist from the track resource arrays and
        // save it to the JSON file. The result comes back to PlaylistManagerReceiver as
        // PLAYLIST_EXPANDED or ERROR.
        final Intent expandIntent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.EXPAND", null, this,
                Radio56365_PlaylistManager.class);

        // Built without addTracks but with the same id as the playlist onCreate builds, so
        // isSamePlaylist comparisons can match the expanded result.
        final PlaylistBuilder builder = new PlaylistBuilder(Radio56365.this);

        final Playlist loadedPlaylist = builder
                .setId("Radio56365/radio_playlist_337041_283381_56365")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();

        // A failed build shows a toast and redraws the list with the current playlist; no service
        // is started and no progress is shown.
        if (loadedPlaylist != null) {
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio56365_track_files);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56365_track_titles);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56365_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56365_track_types);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                    "Radio56365_playlist.json");
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            // Stays on until the receiver calls hideRefreshProgress for an expanded or error
            // result.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Returns the playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
        // Uses the shown playlist's mode first, then the service's, and SEQUENTIAL when neither
        // exists.
        PlaylistMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Loads the saved playlist unless it is older than the specified number of milliseconds.
     * 
     * @param maxAge maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
        // expandPlaylist. onCreate passes one day (86400000 ms) normally and 0 while restoring
        // track info; onRestart passes one day.
        final Intent loadIntent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.LOAD", null, this,
                Radio56365_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56365_playlist.json");
        loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Saves the playlist.
     */
    final void savePlaylist() {
        // The current playlist, which can be null, goes out as a parcelable extra. The
        // PLAYLIST_SAVED reply needs no handling.
        final Intent saveIntent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.SAVE", null, this,
                Radio56365_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56365_playlist.json");
        saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }

    /**
     * Displays the refresh progress in the action bar, or remembers to do so once the refresh item exists.
     */
    private void showRefreshProgress() {
        // The action bar item exists only after onCreateOptionsMenu. Until then refreshPending
        // records the request, and onCreateOptionsMenu applies it once refreshItem is found.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Hides the refresh progress.
     */
    final void hideRefreshProgress() {
        // refreshPending is cleared as well, so a later menu build does not start the spinner
        // again.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * The first call creates a PlaylistAdapter; later calls put the current playlist into the
     * existing adapter. A null listView does nothing.
     */
    private void refreshList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56365));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            // The values come from saveListPosition. With nothing saved, both default to 0 and the
            // list is shown from the top.
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Sets the playlist mode and stores it in the preferences.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        // The mode is set on both the shown playlist and the service's playlist, so it takes
        // effect even when they are different objects. It is then stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // mode must not be null; every call in this class passes an enum constant.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before any toast is shown.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service gets the mode through its own
     * setter rather than through its playlist. Stored under REPEAT_MODE.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast with the specified message.
     */
    private void showToast(final String message) {
        // Reuses a single Toast, so a second message replaces the text of the first instead of a
        // new toast being created for each tap.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Radio56365.this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Updates the play and pause buttons.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing and the service holds this screen's playlist; in every
        // other case play shows.
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current track, starts the playback service with it and binds to the service if needed.
     * 
     * @param position the index of the track that should be played.
     */
    private void playTrack(final int position) {
        // The index is set first, so the playlist handed to the service already points at the
        // chosen track. A list adapter must be set, because getItem is called on it directly.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index is also sent in the start intent, not only through the playlist.
            playIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so that the next updateNowPlaying looks the view up again and writes the
            // service's now-playing text, since it only sets the title when titleView is null.
            titleView = null;

            // If the service is not bound yet, binding is requested and the UI waits for the
            // connection. Otherwise the UI is updated right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Sets the time text view.
     */
    private void setCurrentTime(final String time) {
        // The view is looked up lazily; without it the text is dropped.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            this.timeView.setText(time);
        }
    }

    /**
     * Updates the track title view with a new track title.
     */
    private void setTrackTitle(final String title) {
        // statusText is stored even when no title view is found. onSaveInstanceState saves it and
        // the receivers compare against it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Updates the user interface with the state of the audio service.
     */
    final void updateNowPlaying() {
        // Does nothing without a bound service or when the service plays a different playlist.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference was cleared by playTrack or
                // onStop, so an existing status message is not overwritten on every update.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                // A position of -1 from the service is shown as 0:00.
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                // Update the position again in one second.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            // Both buttons follow the service's playing flag, after the isPlayingPlaylist check in
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns true if the audio service plays the playlist shown in this activity.
     */
    final boolean isPlayingPlaylist() {
        // False while either side is missing. Otherwise isSamePlaylist decides, not object identity.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Share text is chosen in this order: the service's now-playing text (skipped when it equals
     * the no-track string) plus a shareable URI; otherwise describeTrack of the playlist's current
     * item; otherwise the listening_to text with the app title.
     */
    private Intent buildShareIntent() {
        String shareText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            final String trackTitle = audioService.getNowPlayingText();

            // Example: a now-playing text "Song" gives the listening_to text for "Song". A
            // shareable URI is added after a space even when the title was skipped.
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackTitle);
            }

            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            final AudioItem audioItem = playlist.getCurrentItem();
            shareText = describeTrack(audioItem);
        }

        // This fallback makes sure the share intent never carries an empty text.
        if (shareText.length() == 0) {
            final String appName = ActionBarHelper.getActivityTitle(this, themeId);
            shareText = getString(R.string.listening_to, appName);
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Saves the list position so it can be restored.
     */
    private void saveListPosition() {
        // Stores the first visible row and its pixel offset so refreshList can restore them with
        // setSelectionFromTop. Example: row 12 with its top 30 px above the list edge stores
        // listIndex 12 and listTop -30.
        final int selectedItem = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        final int top = firstChild == null ? 0 : firstChild.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", selectedItem);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    // The playback state and current index are stored under the STATE_ keys
                    // alongside the scroll position.
                    editor.putString(STATE_PLAYER_STATE, playlist.getPlaybackState().name());
                    editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Passes the result on to the superclass only.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // The tracker is notified before super, which may finish the activity.
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Handles clicks on the playback controls.
     */
    @Override
    public void onClick(final View view) {
        // Each control acts only through the service when one is bound. Prev and next fall back to
        // moving the local playlist.
        if (view != null) {
            final int id = view.getId();

            // The service is handed this screen's playlist first, so play always targets it, at
            // its current index or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, it steps itself. Otherwise only the local
                // index moves and the rows redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev, with the local step marked as a manual advance.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, starting from the
                // stored repeat mode.
                final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a selection from the context menu.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // The item id carries the raw list position that onCreateContextMenu passed in, and the
        // group id picks the action. An id of -1 goes straight to the superclass.
        boolean handled;
        final int menuItem = item.getItemId();

        if (menuItem != -1) {
            // Example: with listOffset 0, the row at position 4 gives playlist index 4.
            final int selectedItem = listOffset + menuItem;

            switch (item.getGroupId()) {
                case Menu.FIRST + 0:
                    // Groups 0 to 2 are checked against their flags again, in addition to being
                    // added only when enabled. Each flag starts false.
                    if (ringtoneEnabled) {
                        setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case Menu.FIRST + 1:
                    if (notificationEnabled) {
                        setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case Menu.FIRST + 2:
                    if (alarmEnabled) {
                        setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case Menu.FIRST + 3:
                    if (shareEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            // getItem is called here without the isValidIndex check that
                            // setAsRingtone makes.
                            final AudioItem audioItem = playlist.getItem(selectedItem);

                            if (audioItem != null) {
                                String title = describeTrack(audioItem);

                                // describeTrack returns an empty string for an item with no title
                                // and no URI, so the app title is shared instead.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ActionBarHelper.getActivityTitle(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 5:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is stored first, because onPrepareDialog for
                            // DIALOG_LOAD_TRACK_INFO reads trackInfoItem to start the loader.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    break;

                // Download and play. With the cache service bound, the download starts directly
                // and break skips the intent. Otherwise AudioCacheService is started with a
                // DOWNLOAD intent. Live streams and items that cannot be downloaded are skipped.
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.getUri(), false, true);
                                break;
                            }

                            final Intent startIntent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                    }
                    break;

                // Same as download and play, but with autoplay false in both paths.
                case Menu.FIRST + 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.getUri(), false, false);
                                break;
                            }

                            final Intent startIntent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 12:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Groups 13 and 14 both start playback of the chosen track.
                case Menu.FIRST + 13:
                    playTrack(selectedItem);
                    break;

                case Menu.FIRST + 14:
                    playTrack(selectedItem);
                    break;

                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing.
                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Same guard as pause, but sends the stop action.
                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean updateList;

                        // For the track being played, the service rewinds it before its saved
                        // progress is set to 0. For other tracks only the saved progress changes.
                        // The list is redrawn whenever something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.rewind();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(selectedItem), 0);
                            }

                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(selectedItem), 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }

                        if (updateList) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion uses the bound service directly, or else starts AudioCacheService with
                // a DELETE intent.
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.getUri());
                                break;
                            }

                            final Intent startIntent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this,
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                            startService(startIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly and skip setting
                    // handled to true.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any findViewById below.
        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from the radio_controls layout, so
            // R.id.play and the other controls are found by their own ids.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks a theme not resolved yet.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeStyle(this);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, themeId);
        }

        final ListView listView = getListView();
        // Long presses on rows go to onCreateContextMenu.
        registerForContextMenu(listView);

        final View frosting = findViewById(R.id.background_frosting);

        if (frosting != null) {
            // ARGB colour: alpha 0x7F, about half opaque, over grey 0x333333.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the dialog was open. That
            // choice picks the maxAge passed to loadPlaylist below.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restores the title text that onSaveInstanceState saved.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // When the manager is idle, a playlist with expandable tracks is loaded from its file; any
        // other playlist is built straight from the resource arrays.
        if (!Radio56365_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56365_track_types,
                    R.array.Radio56365_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start passes 86400000 ms, one day. Restoring track info passes
                // 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built with the same id that expandPlaylist uses.
                playlist = new PlaylistBuilder(this).setId("Radio56365/radio_playlist_337041_283381_56365")
                        .addTracks(this, R.array.Radio56365_track_files, R.array.Radio56365_track_titles,
                                R.array.Radio56365_track_descriptions, R.array.Radio56365_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // The manager is still working for an earlier instance and its broadcast will deliver
            // the playlist. Only a fresh start recomputes the flags; a restart takes them from the
            // bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio56365_track_types,
                        R.array.Radio56365_track_files);
            }

            // The spinner is shown again, or deferred until the menu exists, while an expansion is
            // still running.
            if (Radio56365_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        AppHelper.init(this);
    }

    /**
     * Builds the context menu displayed after long-pressing an item in the list.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The raw row position is passed as the item id. onContextItemSelected adds listOffset to
        // it once, the same way index is computed here.
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = info.position + listOffset;

        // Invalid rows get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only when the row has an item.
                menu.add(Menu.FIRST + 5, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(Menu.FIRST + 0, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a dialog is to be displayed for the first time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Runs once per id; onPrepareDialog fills the content each time the dialog is shown.
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                dialog = DialogFactory.create(Radio56365.this);
                break;

            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogOkListener(this));

                builder.setOnCancelListener(new DialogCancelListener4(this));
                dialog = builder.create();
            }

            break;

            case DIALOG_LOAD_TRACK_INFO: {
                final ProgressDialog loadDialog = new ProgressDialog(Radio56365.this);

                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                // The cancel listener receives the activity, which holds the pending task and the
                // item being loaded.
                loadDialog.setOnCancelListener(new DialogCancelTaskListener(this));

                dialog = loadDialog;
            }

            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Initialize the contents of the option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The screen menu is inflated before the default menu, so both sets of items appear
        // together.
        final MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share appears as an action only when shareActionVisible is set; otherwise the item is
        // removed.
        if (shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                // The share intent is built when the menu is created.
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when the playlist can be refreshed. A spinner deferred
        // earlier is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The tracker is notified before super.
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // Stops a track info load still running, so it does not report back to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped; unbinding happens in onStop.
        audioService = null;

        // Drawables are cleared from the album art view before the reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Starts playing the clicked track.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View itemView, final int position,
            final long index) {
        // Negative playlist indexes are not played; the superclass is notified in either case.
        final int listIndex = listOffset + position;

        if (listIndex >= 0) {
            playTrack(listIndex);
        }

        super.onListItemClick(listView, itemView, position, index);
    }

    /**
     * Handle a selection from the option menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items that set handled to false go on to ActionBarHelper and then to the superclass.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding so refreshList can restore it when the
                // result arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            // The shuffle items leave handled false, so the same item also reaches
            // ActionBarHelper.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause.
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        // Cleared on each pause; onRetainNonConfigurationInstance sets it.
        configChanging = false;
    }

    /**
     * Prepares a dialog before it is displayed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the dialog from the trackTitle to trackDescription fields set by the loader or
            // restored in onCreate. For each field, the heading, divider line and text are all
            // shown when the value is non-empty and all hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string
                                .track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View description_heading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View description_line = trackInfoView.findViewById(R.id.description_line);
                final TextView description_text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(trackDescription);
                        description_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description height
                            // is known; the task restores the saved scroll offset.
                            scrollView.post(new ScrollToPositionTask2(
                                    this, scrollView));
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOAD_TRACK_INFO) {
            // Starts the loader that suits the item. Live streams get DownloadTask2 on the URI,
            // assets get AssetLoadTask on an opened file descriptor, and other items get FileTask
            // on the URI. pendingTask keeps a reference for cancellation in onDestroy.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    trackInfoItem = audioItem;
                    final RadioStreamInfoListener listener = new RadioStreamInfoListener(this, audioItem);
                    final DownloadTask2 downloadTask = new DownloadTask2(listener);
                    pendingTask = downloadTask;
                    downloadTask.execute(new String[]{audioItem.getUri()});
                } else {
                    trackInfoItem = audioItem;
                    final MetadataDialogCallback callback = new MetadataDialogCallback(this,
                            audioItem);

                    if (audioItem.isAsset()) {
                        final AssetLoadTask assetTask = new AssetLoadTask(callback);
                        pendingTask = assetTask;

                        try {
                            final String uri = audioItem.getUri();
                            final String folder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3". A null
                            // or empty folder, or a null playlist, uses the URI alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            // openFd throws IOException, for example for a missing or compressed
                            // asset. The task is then dropped and ShowTrackInfoTask2 is posted
                            // with the item.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoTask2(this, audioItem));
                            }
                        }
                    } else {
                        final FileTask fileTask = new FileTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to load, an error toast is posted instead.
                uiHandler.post(new TrackInfoErrorToast3(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads or expands the playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        // Runs only for expandable playlists. EXPANDED expands again, SAVED reloads with a one-day
        // maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.restartSession();

            final PlaylistStatus status = Radio56365_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long ONE_DAY = 86400000;
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * Restores the list view position.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, by which time the list adapter may be set.
        listState = savedInstanceState.getParcelable(STATE_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Cleared after use so a later resume does not jump back to the old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set during a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the state of the activity.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys must match the reads in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST_STATE, listState);

        // A fetch in progress is saved, so onCreate can tell that track info is being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is taken only while the dialog shows; otherwise no offset is
                // written and onCreate defaults it to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        // The theme is reapplied on every start.
        super.onStart();

        ActivityTracker.onStart(this);
        ActionBarHelper.applyTheme(this.getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first one is still connecting. onStop resets
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Each receiver is created only when its field is null, and onStop sets the fields
            // back to null, so every start registers exactly one instance.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio56365$AudioServiceReceiver(this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56365$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio56365$PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the bind above has not connected yet, audioService is null and this call changes
        // nothing.
        updateNowPlaying();
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio56365_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, matching the
        // bindService call in onStart or playTrack.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            // Unregistered so no broadcasts reach the screen while it is stopped.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references.
        titleView = null;
        // Cleared together with titleView. resetPosition looks it up again; the POSITION_CHANGED
        // branch does not.
        seekBar = null;
        // Also clears refreshPending, so a stopped screen keeps no deferred spinner.
        hideRefreshProgress();
        ActivityTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
