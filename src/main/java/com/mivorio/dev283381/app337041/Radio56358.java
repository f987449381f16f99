/*
 * Activity that lists the radio playlist and controls playback through a bound AudioService.
 * onCreate either builds the playlist at once from four array resources or, when the tracks need
 * expanding, asks Radio56358_PlaylistManager to load or expand it; results come back as broadcasts
 * that replace the playlist field. onStart binds the audio service and registers three receivers,
 * and onStop unbinds and unregisters them, so broadcasts are handled only between those calls.
 * Buttons, list taps and menus turn into direct calls on the bound service or start-service
 * intents, and the service's broadcasts then update the views.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ListAdapter;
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

public class Radio56358 extends SherlockListActivity
		implements View.OnClickListener {

	/**
     * Dialog ids.
	 */
	static final int RINGTONE_DIALOG = 0;
	/**
	 * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog. Preparing the progress
	 * dialog starts the loader for trackInfoItem.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	boolean serviceReady;

    /**
     * Texts for the track info dialog. They are kept in fields so onSaveInstanceState can store
     * them and onPrepareDialog can show them again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When it is non-null it is saved with the instance state,
     * and onCreate then loads the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track info dialog is displayed. onPrepareDialog fills the dialog only when it
     * is set, and onSaveInstanceState saves the scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved and restored across
     * recreation and defaults to 0.
     */
    int trackInfoScrollY;
    /**
     * Running info loader, if any. onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * View inflated for the info dialog in onCreateDialog. onPrepareDialog and onSaveInstanceState
     * look up its children by id.
     */
    private View trackInfoView;

    TrackInfoLoader playlistTask;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio56358CacheSyncTask loadTask;

    /**
     * Views and buttons are found by id on first use and cached. onStop clears the title view, and
     * playTrack clears it to force a title reload.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved and compared with the no-track message.
     */
    String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	
	/**
	 * Package-visible so the service receiver can update them. onStop clears seekBar, and the
	 * Stopped state looks it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;

	/**
	 * Bound cache service, or null. When null, download and delete requests go out as
	 * start-service intents, while cancelling needs it bound.
	 */
	AudioCacheService audioCacheService;
    /**
     * Playback service reference. It can be null, so callers test it or go through
     * isServiceOnThisPlaylist, and onDestroy clears it.
     */
    AudioService audioService;
	/**
	 * List scroll state from onRestoreInstanceState. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches. Each of the three sound flags and shareEnabled controls both adding a
     * context menu entry and acting on it; shareMenuEnabled keeps or removes the options-menu
     * share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * True when the track resources must be expanded by the playlist manager. The playlist then
     * arrives asynchronously, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu then shows the progress, and hideRefreshProgress clears the flag.
     */
    private boolean progressPending;
    /**
     * Refresh menu item whose action view is swapped for a progress view. It is null when the menu
     * has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Displayed playlist. The playlist-manager receiver replaces it whenever a load or expansion
	 * succeeds, and it may be null until then.
	 */
	Playlist playlist;

    /**
     * Package-visible flag initialised to false.
     */
    boolean startPlaybackPending = false;

	/**
	 * Main-thread handler used to post the track info runnables when loading cannot start.
	 */
	private final Handler handler = new Handler();
    /**
     * Connection objects that receive this activity. audioConnection is used for every bind and
     * unbind of the audio service.
     */
    private ServiceConnection audioConnection =
            new Radio56358AudioServiceConnection(this);
    private ServiceConnection cacheConnection =
            new Radio56358CacheServiceConnection(this);

	/**
	 * Together with bindingInProgress, this keeps bindService from being issued twice. onStop
	 * unbinds when either flag is set and clears both.
	 */
	boolean serviceConnected = false;
    private boolean bindingInProgress = false;

    /**
     * Added to each list position to get a playlist index. It is private and never assigned here,
     * so it stays 0 and positions equal indices.
     */
    private int listOffset;

	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means the theme colour is not resolved yet; onCreate fills it from the theme style.
     */
    int themeColor = -1;

    // Set/clear ringtone support.
    private Radio56358$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receivers created and registered in onStart, then unregistered and set back to null in
     * onStop. A non-null value means the receiver is registered.
     */
    private Radio56358$AudioServiceReceiver audioServiceReceiver;
    private Radio56358$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Blinking indicator driven by its runnable. The service receiver starts it on pause and stops
     * it in the other playback states.
     */
    ProgressController loadingIndicator = new ProgressController(new Radio56358BlinkRunnable(this));

    /**
     * Posted by updatePlaybackUi with a one-second delay while the service is playing.
     */
    Runnable progressUpdater = new Radio56358ProgressRunnable(this);

	/**
	 * Creates a PlaylistAdapter on the first call and afterwards gives the existing adapter the
	 * current playlist, then restores the scroll position that savePlaybackState stored. A null
	 * list view skips all of this. With no saved values the list goes to row 0 with top offset 0.
	 */
	void refreshList(ListView listView) {

        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_radio56358));
            } else {
                // The cast holds because this method is what sets the adapter, and it always uses
                // a PlaylistAdapter.
                PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
	}

    /**
     * Order of sources: the playlist's own mode, then the service's mode, then SEQUENTIAL when
     * neither exists. The result can still be null if the chosen source returns null.
     */
    final PlaylistMode getPlaybackMode() {

        PlaylistMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeInMillis as
     * its maximum-age extra. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {

        Intent playlistIntent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.action.LOAD",
                null,
                this,
                Radio56358_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56358_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(playlistIntent);
    }

    /**
     * Builds a playlist with the fixed id, the current playback mode, repeat OFF and this class as
     * owner, without adding tracks. It sends that playlist and the four track resource arrays to
     * the manager's EXPAND action. The manager answers with PLAYLIST_EXPANDED or ERROR, and the
     * receiver then hides the progress shown here and sets the repeat mode from preferences.
     */
    final void expandPlaylist() {

        Intent playlistIntent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.action.EXPAND",
                null,
                this,
                Radio56358_PlaylistManager.class);

        Playlist newPlaylist =
                new PlaylistBuilder(this)
                        .setId("Radio56358/radio_playlist_337041_283381_56358")
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaybackMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

        // If the builder returns null, nothing is sent; the user gets a toast and the list is
        // refreshed with the current playlist.
        if (newPlaylist != null) {
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
                    newPlaylist);

            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio56358_track_files);
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56358_track_titles);
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56358_track_descriptions);
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56358_track_types);

            // Same file name as loadPlaylist and savePlaylist use, so the expanded result is saved
            // where the next load will read it.
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                    "Radio56358_playlist.json");
            playlistIntent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(playlistIntent);

            showRefreshProgress();
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * False when either the service or the playlist is null. Otherwise the answer comes from
     * isSamePlaylist, which receives the service's playlist and may receive null.
     */
    final boolean isServiceOnThisPlaylist() {

        boolean serviceOnThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            serviceOnThisPlaylist =
                    playlist.isSamePlaylist(servicePlaylist);
        }

        return serviceOnThisPlaylist;
    }

    /**
     * Builds share text for one item. With no title it falls back to the URI. With a title it adds
     * whatever artist, album and year are present in parentheses, then the URI if it is shareable,
     * and finally wraps the text in the listening_to format. A null item, or one with neither
     * title nor URI, gives "", which callers replace with a generic message.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        String statusText = "";

        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title == null || title.length() <= 0) {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.getUri();
                }
            } else {
                // Build display text from metadata.
                statusText = title;

                // Add artist, album, year - whatever we have.
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between parts that are present. Example: title "Song", no artist,
                // album "A", year "1999" gives "Song (A, 1999)"; with only an artist "B" it gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    statusText += " (";

                    if (hasArtist) {
                        statusText += artist;

                        if (hasAlbum) {
                            statusText += ", " + album;
                        }

                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        statusText += album;

                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }

                    statusText += ")";
                }

                // Append the item's URI if it is meant to be shared.
                if (audioItem.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.getUri();
                }
            }
        }

        // Wrap in the "listening to" format string.
        if (statusText.length() > 0) {
            statusText = getString(R.string.listening_to, statusText);
        }

        return statusText;
    }

    /**
     * When the service has a current track, its now-playing text is used unless it is the no-track
     * message, and the current item's URI is appended if shareable. Otherwise the playlist's
     * current item is labelled with buildTrackLabel. If both give no text, a message built from
     * the activity title is used.
     */
    private Intent createShareIntent() {

        // Default status text to be sent to other apps.
        String statusText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null
                    && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                statusText =
                        getString(
                                R.string.listening_to,
                                title);
            }

            // Format song info.
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.getUri();
                }
            }
        } else if (playlist != null) {
            // -1 means the playlist has no current item, and the text stays empty.
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                statusText = buildTrackLabel(audioItem);
            }
        }

        // If nothing is playing, generic message.
        if (statusText.length() == 0) {
            statusText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
        }

        // Create the share intent.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);

        return intent;
    }

    /**
     * Sends the current playlist to the manager's SAVE action under the file name that
     * loadPlaylist reads. The manager's PLAYLIST_SAVED answer is ignored by the receiver.
     */
    final void savePlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.action.SAVE",
                null,
                this,
                Radio56358_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56358_playlist.json");
        intent.putExtra(
                "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
                playlist);
        startService(intent);
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress view. If the item is still
     * null, only the progressPending flag is set.
     */
    private void showRefreshProgress() {

        // Without the menu item yet, remember to show progress once it exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view and always clears progressPending, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    final void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {

        String soundTypeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Checks external storage, the playlist, the index and the item type in that order and
     * collects at most one error message, shown as a long toast. Only when every check passes is
     * SetRingtoneService started with the item, its folder and the sound type. Live streams are
     * refused for every type, and a ringtone also needs a phone radio.
     */
    private void setItemAsSound(int position, int soundType) {

        // External storage is required.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {

            String message = null;

            if (playlist != null) {

                // Get the audio item to set as sound.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    if (audioItem.getType().isLiveStream()) {
                        // Show toast about not being able to use live stream as sound.
                        message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                    } else  {
                        // A ringtone can't be set on a device without a phone radio.
                        boolean isGsm = true;
                        // If the telephony service is unavailable, the device is treated as having
                        // a phone radio.
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            int phoneType = tm.getPhoneType();
                            isGsm = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }

                        // Example: a device reporting PHONE_TYPE_NONE can still set a notification
                        // or alarm sound, but a ringtone request shows the
                        // unable_to_set_ringtone_on_wifi toast instead.
                        if (isGsm || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // Start the service to do the work.
                            Intent makeSoundIntent = new Intent(this, SetRingtoneService.class);
                            makeSoundIntent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            makeSoundIntent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            makeSoundIntent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(makeSoundIntent);
                        } else {
                            // Show a toast to report error.
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    // Show toast about not being able to get selected audio item.
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                // Show toast about no playlist.
                message = getString(R.string.error_no_playlist);
            }

            // Show a toast to report error.
            if (message != null && message.length() > 0) {
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            Toast toast = Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the text of the existing
     * toast. Null or empty messages show nothing.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be
     * different objects, then stores its name under PLAYLIST_MODE in the AudioActivity
     * preferences. playlistMode must not be null because name() is called on it. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {

        // Set playlist mode for the playlist and the service playlist, if any.
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }

        // Remember playlist mode.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }

        // Show message to user.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, but the repeat mode goes to the service itself rather than to its
     * playlist, and it is stored under REPEAT_MODE. Both the service and the playlist are
     * optional.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Set service repeat mode, if any.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode for playlist, if any.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Remember repeat mode.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // Show message to user.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the pause button while playing this playlist, the play button otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when playing is true and the service is on this playlist.
        // Playback of another playlist therefore leaves the play button visible here.
        boolean showPause = playing && isServiceOnThisPlaylist();

        // The two buttons are exclusive: one is VISIBLE and the other GONE, so the layout slot is
        // never empty while both exist.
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
     * Looks up the time view once and caches it. If it cannot be found, the text is dropped.
     */
    void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved and compared value
     * always matches the last request.
     */
    void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file path the cache
     * gives for that URI exists.
     */
    boolean isCached(String uri) {

        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Carries the service's current position and state over to the new playlist,
     * then hands the playlist to the service.
     */
    void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without both the service and a new playlist. If the service has no
        // playlist of its own, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist does not match the current one, the new playlist
                // must be the same playlist by isSamePlaylist. If it is not, the method returns
                // and leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept if it still points at the service's
                    // current item. Otherwise the new playlist is searched for that item, first
                    // with indexOf and then by URI. Example: index 3 holds item X but the service
                    // plays Y, so Y is looked up and, if found at 5, the new index is 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.isSame(
                                    servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as the -1 from a failed search,
                    // leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, including the
                // case where the old playlist matched.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Acts only when the service is on this playlist. It shows the service position, or 0:00 when
     * that is -1 or there is no current track, schedules progressUpdater after 1000 ms while
     * playing, and sets the play/pause buttons. The title comes from the service only while the
     * title view has not been looked up yet, which is why playTrack clears that view.
     */
    final void updatePlaybackUi() {

        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // The updater is posted on the time view, so it is scheduled only if that view
                    // was found.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
	public void onBackPressed() {

        // ActivityTracker is notified before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

    /**
	 * Called when a button is clicked.
	 * @param v the button view 
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			// Play first hands this activity's playlist to the service, so pressing play switches
			// the service to this playlist. It then starts the play action at the playlist's
			// current index, or 0 without a playlist, with player type 3 as onStart also sends.
			if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    // Try to start the service.
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }

                    intent.putExtra(
                            "com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
                            currentTrack);
                    intent.putExtra(
                            "com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                }

			} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

			} else if (id == R.id.prev) {

                // When the service is playing this playlist, the service itself moves. Otherwise
                // only the local playlist moves and the list is redrawn, and no playback starts.
                // Next below works the same way.
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

			} else if (id == R.id.next) {

                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

			} else if (id == R.id.indicator_shuffle_box) {

                // Get the new playlist mode.
                PlaylistMode playlistMode = getPlaybackMode();
                String message;

                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with its toast text.
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    playlistMode = PlaylistMode.SHUFFLE;
                    message = "Shuffle is on.";
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                    message = "Shuffle is off.";
                }

                setShuffleMode(playlistMode, message);

			} else if (id == R.id.indicator_repeat_box) {

                // Get the new repeat mode.
                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);

                // Cycles from the stored preference rather than the playlist's mode: OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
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
     * The item id carries the list position and the group id carries the action, as
     * onCreateContextMenu adds them. The groups are 1 to 3 for sounds, 4 share, 6 track info, 11
     * and 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, and 19
     * delete from cache. Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean handled = false;

		int index = item.getItemId();
		if (index != -1) {

            // Apply the list offset.
            index += listOffset;

			switch (item.getGroupId()) {
                case 1:
                    // A sound group is acted on only when its flag is on, but the item still
                    // counts as handled either way.
                    if (ringtoneEnabled) {
                        setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Default status text to be sent to other apps.
                        Intent intent = null;

                        if (playlist != null) {
                            // Format song info.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String statusText = buildTrackLabel(audioItem);

                                // If nothing is playing, generic message.
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
                                }

                                // Create the share intent.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(
                                        Radio56358.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    Radio56358.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();

                            // Storing the item before showing the progress dialog is required,
                            // because onPrepareDialog reads trackInfoItem to pick and start the
                            // loader.
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded. With
                        // the cache service bound it is called directly; otherwise an intent
                        // starts it. Here the third startDownload argument and the AUTOPLAY extra
                        // are true, while group 12 passes false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {

                            if (audioCacheService != null) {
                                // Tell audio cache service to download, with autoplay.
                                audioCacheService.startDownload(
                                        audioItem.getUri(),
                                        false,
                                        true);
                            } else {
                                // Call the service to download this item.
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
                                        null,
                                        this,
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        audioItem.getUri());
                                serviceIntent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.getUri(),
                                        false,
                                        false);
                            } else {
                                // Call the service to download this item without autoplay.
                                Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
                                        null,
                                        this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null
                            && audioCacheService != null) {
                        // Cancel the download of this entry.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the chosen index.
                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Only send to service if clicked on service playlist.
                        boolean serviceOnThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause is sent only if the service is on this playlist and the chosen row
                        // is its current item; auto-play is turned off before the intent is sent.
                        // Group 17 does the same with the stop action.
                        boolean isCurrentOffset = serviceOnThisPlaylist && playlist.isCurrentIndex(index);

                        if (serviceOnThisPlaylist && isCurrentOffset) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        // Only send to service if clicked on service playlist.
                        boolean serviceOnThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentOffset = serviceOnThisPlaylist && playlist.isCurrentIndex(index);

                        if (serviceOnThisPlaylist && isCurrentOffset) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // Only send to service if clicked on service playlist.
                        boolean serviceOnThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentOffset = serviceOnThisPlaylist && playlist.isCurrentIndex(index);
                        // For the service's current item the service rewinds and the cached
                        // progress goes to 0. For any other item only the cached progress is
                        // reset, which needs the cache service. The list is redrawn only when one
                        // of these happened.
                        boolean updateList = false;

                        if (serviceOnThisPlaylist && isCurrentOffset) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.rewind();

                            // Remove from cache.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            ListAdapter listAdapter = getListAdapter();
                            if (listAdapter != null) {
                                BaseAdapter baseAdapter =
                                        (BaseAdapter) listAdapter;
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // With the cache service bound the entry is deleted directly;
                            // otherwise a DELETE intent carrying the item URI is sent to the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.getUri());
                            } else {
                                // Not connected: send an intent to the cache
                                // service to delete it instead.
                                Intent intent = new Intent(
                                        "com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
                                        null,
                                        this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

				default:
					return super.onContextItemSelected(item);
			}

            handled = true;
		}

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
	}

	/**
	 * Sets the playlist's current index, then reads the item from the adapter at the same index.
	 * The adapter must already be set, since it is dereferenced without a check. When the item and
	 * the service both exist, the playlist is handed to the service with auto-play off and the
	 * play action is started at that index.
	 */
	private void playTrack(int index) {

        // Tell the playlist to start playing this track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        // Get the item that is selected.
        ListAdapter listAdapter = getListAdapter();
		AudioItem item = (AudioItem) listAdapter.getItem(index);

		// If non-null, try to play the track if the service is
        // available.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            // Try to start the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
            startService(intent);

            // Get view for display of title.
            trackTitleView = null;

            // Connect to service.
            if (!serviceConnected) {
                // Set before binding so onStart does not issue a second bind while this one is
                // pending; the same play intent is used for binding.
                bindingInProgress = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Because trackTitleView was just cleared, updatePlaybackUi reloads the title from
                // the service here.
                updatePlaybackUi();
            }
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill. The
     * progress dialog only shows a message, its loading starts in onPrepareDialog, and cancelling
     * it goes to a listener holding this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater =
                        LayoutInflater.from(Radio56358.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio56358.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new Radio56358DialogClickListener(this))
                        .setOnCancelListener(
                                new Radio56358DismissListener(this))
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog =
                        new ProgressDialog(Radio56358.this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new Radio56358CancelTaskListener(this));
                break;

            case RINGTONE_DIALOG:
                dialog = DialogFactory.create(Radio56358.this);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

		// Order matters: the layout and controls must exist before the buttons are looked up, and
		// the saved state must be restored before the playlist is chosen.
		super.onCreate(savedInstanceState);

        // Set view.
		setContentView(R.layout.audio_list);

        // Set music controls view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // Set theme color.
        if (themeColor == -1) {
            themeColor = ActionBarHelper.getThemeStyle(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, themeColor);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Semi-transparent background behind the list.
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        // Check saved instance for track info dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // If in the middle of getting track info, the progress dialog
            // task is started again in onPrepareDialog.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Restore text contents of track info dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If showed progress at destroy time, start it when options menu ready.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is loaded asynchronously and a plain
        // one is built at once from the four arrays. When the manager is busy, its coming
        // broadcast will deliver the playlist, so only the refresh flags and the progress view are
        // set.
        if (!Radio56358_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio56358_track_types,
                    R.array.Radio56358_track_files);

            // Is the audio playlist expandable? If so, can't use it until expanded.
            if (playlistExpandable) {
                // Need refresh action now.
                refreshPending = true;

                // A pending or visible track info request forces a maximum age of 0. Otherwise it
                // is 1000*60*60*24 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 1000*60*60*24);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId("Radio56358/radio_playlist_337041_283381_56358")
                        .addTracks(
                                this,
                                R.array.Radio56358_track_files,
                                R.array.Radio56358_track_titles,
                                R.array.Radio56358_track_descriptions,
                                R.array.Radio56358_track_types
                        )
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaybackMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                // Set this new playlist to list adapter.
                refreshList(listView);
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // computed here only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio56358_track_types,
                        R.array.Radio56358_track_files);

                // Is the audio playlist expandable? If so, need the refresh action.
                if (playlistExpandable) {
                    refreshPending = true;
                }
            }

            // If the playlist manager is busy, show the progress indicator.
            if (Radio56358_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        AppHelper.init(this);
	}

    @Override
    public void onCreateContextMenu(
		    ContextMenu menu,
		    View view,
		    ContextMenu.ContextMenuInfo menuInfo) {
    	
		// Create base context menu.
		super.onCreateContextMenu(menu, view, menuInfo);

        // The cast assumes the menu was opened on a list row. Items are added only for a valid
        // playlist index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		// Populate the context menu for the selected item.
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // The item id is the raw list position and the group selects the action in
                // onContextItemSelected. Track info is offered only when the item exists.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * The share item is kept only when shareMenuEnabled; its provider then gets an intent built
     * now, so it reflects the track at menu creation. The refresh item is kept only when
     * refreshPending, and its reference is stored so the progress view can replace it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu resources.
        MenuInflater inflater = getSupportMenuInflater();

        // Inflate and configure radio options.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	// The provider is cast to ShareActionProvider without a null check, so the share
            	// item must declare that provider.
            	ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
            	actionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Inflate and configure default options.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If progress was requested before the menu existed, show it now.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // ActivityTracker is notified before the superclass runs; the cleanup below runs after it.
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        // Clean up loader.
        if (trackInfoTask != null) {
            // Any running info loader is cancelled, and the pending item and service reference are
            // dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;

        // Clean up album art view.
        if (albumArtView != null) {
            // Both the image and the background are cleared so the view no longer refers to any
            // drawable.
            Drawable drawable = null;
            albumArtView.setImageDrawable(drawable);
            albumArtView.setBackgroundDrawable(drawable);
            albumArtView = null;
        }
    }

    /**
	 * Called when an audio file is clicked.
	 * @param listView the parent list view
	 * @param view the line view
	 * @param index the index of the item that was clicked
	 * @param id the row
	 */
	@Override
    protected void onListItemClick(ListView listView, View view, int index, long id) {

        // Apply the list offset.
        int trackIndex = index + listOffset;
			
		// Negative indices are ignored; the superclass is still notified.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, view, index, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts true. Items that set it to false are passed to ActionBarHelper and then
        // to the superclass. The shuffle items change the mode but still report unhandled, so
        // those handlers see them too.
        boolean handled = true;

		switch (item.getItemId()) {

			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
				break;

            case R.id.refresh:
                // Retrieve latest playlist.
                savePlaybackState();
                // Refresh saves the list position and playback state before asking the manager to
                // expand the playlist again.
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they are passed on as unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                {
                    if (playlist != null) {
                        AudioService audioService = this.audioService;
                    }

                    // The no_current_track toast is shown whether or not a playlist exists.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
		}

        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item);
        }

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    @Override
	protected void onPause() {
        ActivityTracker.pauseSession();

        ActivityTracker.onPause(this);

		super.onPause();

        // Saved on every pause so refreshList can later restore the list position.
        savePlaybackState();

        retainingInstance = false;
	}

    /**
     * Stores the first visible row and its top offset, 0 when the list has no children, in the
     * activity's private preferences. When a playlist exists it also stores the name of its
     * playback state and its current index. refreshList reads listIndex and listTop back.
     */
    private void savePlaybackState() {

        // Save the list position and the playlist's state.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For the info dialog each field shows its saved text; an empty or null field hides its
        // heading, line and text together, and a missing title shows track_has_no_title instead.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set the item title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Format artist field.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                // Format album field.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                // Format year field.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                // Format Shoutcast metadata field.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                // Format description field.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length()>0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the saved position once the views have been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                         scrollView.post(new Radio56358ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {

            // For the progress dialog the loader depends on the item: a stream info download for
            // live streams, an asset task for assets, and a file task otherwise. With no item an
            // error runnable is posted.
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Launch the streaming loader.
                if (audioItem.getType().isLiveStream()) {

                    trackInfoItem = audioItem;

                    Radio56358StreamInfoCallback callback = new Radio56358StreamInfoCallback(this, audioItem);
                    DownloadTask2 task = new DownloadTask2(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.getUri());
                }

                // Launch the metadata loader.
                else {
                    trackInfoItem = audioItem;

                    Radio56358MetadataCallback callback = new Radio56358MetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Launch load asset task.
                        AssetLoadTask loadAssetTask = new AssetLoadTask(callback);
                        trackInfoTask = loadAssetTask;

                        try {
                            String path = audioItem.getUri();
                            // Asset URIs are relative to the playlist folder when one is set.
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            AssetFileDescriptor fileFD = getAssets().openFd(path);
                            loadAssetTask.execute(fileFD);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending request is cleared and a
                            // runnable for the item is posted instead of running the loader.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio56358ShowTrackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Launch load file task.
                        FileTask loadFileTask = new FileTask(callback);
                        trackInfoTask = loadFileTask;
                        loadFileTask.execute(audioItem.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio56358TrackErrorRunnable(this));
                }
            }
        }
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion,
        // SAVED reloads the stored copy with the one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.restartSession();

            PlaylistStatus playlistStatus = Radio56358_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Restore the list position; it is applied in onResume.
        listState = savedInstanceState.getParcelable("listState");
	}

    @Override
	protected void onResume() {
        super.onResume();

        // Restore the current list position of the view.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
	}

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    /** Called to save the current state. These values are put into
     * the saved instance and can be recovered in
     * {@link #onRestoreInstanceState(android.os.Bundle)}.
     * @param saveInstanceState holds the values
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {

        super.onSaveInstanceState(saveInstanceState);

        // Save the current list position of the view.
        listState = getListView().onSaveInstanceState();
        // The list state is also kept in the field, where onRestoreInstanceState later replaces
        // it.
        saveInstanceState.putParcelable("listState", listState);

        // Save the track info request as pending, if there is one.
        if (trackInfoItem != null) {
            // Saved only when set, so a restored null means no request is pending.
            saveInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save whether the track info dialog is showing.
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll view position of the dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is refreshed only while the dialog is showing; otherwise the
                // key is absent and onCreate defaults it to 0.
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save text contents of track info dialog.
        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress indicator status to restore when options menu created again.
        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Save whether to set up refresh action in the action bar.
        saveInstanceState.putBoolean("NeedRefreshAction", refreshPending);

        // Save whether this playlist can be expanded.
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status string.
        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        // Binds the audio service unless it is bound or binding, registers each receiver not yet
        // registered, and then updates the playback UI. That update does nothing until the service
        // reference is set.
        super.onStart();

        ActivityTracker.onStart(this);

        // Set theme color.
        ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

        // Find out which player to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Create linkage to service, if not already available.
        if (!serviceConnected) {
            if (!bindingInProgress) {
                // Connect to service.
                bindingInProgress = true;

                // The START action with player type 3, the same type the play button sends.
                Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);

                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Start listening for changes to the current track.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
            // The default category is added to each filter along with its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio56358$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Start receiver listening to results from set ringtone service, if not started already.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio56358$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Start receiver listening to results from playlist manager,
        // if not started already.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio56358$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

	@Override
	protected void onStop() {

        // Reverses onStart, so the next onStart rebinds and re-registers. An expandable playlist
        // is saved first unless the manager is already saving.
        super.onStop();

        // Only save the playlist if it can change.
        if (playlistExpandable) {
            if (!Radio56358_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceConnected || bindingInProgress) {
            // Unbinding happens even when the bind is only in progress, because bindService has
            // already been issued.
            unbindService(audioConnection);
            serviceConnected = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiver listening to results from set ringtone service, if not stopped already.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiver listening to results from playlist manager,
        // if not stopped already.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up by id again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the progress view and clears progressPending.
        hideRefreshProgress();

        ActivityTracker.stopSession();
	}

    @Override
    protected void onUserLeaveHint() {

        AudioService audioService = this.audioService;
	}

}
