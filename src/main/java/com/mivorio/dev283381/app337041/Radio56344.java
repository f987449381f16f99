/*
 * Runs the radio playlist screen: a track list with play, pause and stop controls that drive a
 * bound audio service, options for share, refresh, repeat and shuffle, and a per-track context
 * menu for sounds, sharing, downloads and track info. onCreate either builds the playlist straight
 * from resource arrays or, when the tracks are expandable, asks the playlist manager service to
 * load a saved copy, whose reply arrives through Radio56344$PlaylistManagerReceiver. onStart binds
 * the audio service and registers three receivers; onStop saves an expandable playlist, unbinds
 * and unregisters them. The receivers read and write the package-visible fields directly, so
 * playlist, audioService, statusText and the view fields are state shared with those classes.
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

public class Radio56344 extends SherlockListActivity implements
                                                            View.OnClickListener
{
    /**
     * Dialog ids for showDialog and onCreateDialog; within this class only the metadata dialog is
     * requested, and preparing it starts the fetch that fills the track-info fields.
     */
    private static final int DIALOG_PROGRESS_ID = 0;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_METADATA_ID = 3;

    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group, while each item's id
     * carries the row's list position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_REMOVE_DOWNLOAD = 13;
    private static final int GROUP_PLAY_SINGLE = 14;
    private static final int GROUP_PLAY_NEXT = 15;
    private static final int GROUP_APPEND = 16;
    private static final int GROUP_INSERT_NEXT = 17;
    private static final int GROUP_REPLAY = 18;
    private static final int GROUP_REMOVE_FILE = 19;

    /**
     * Stays -1 until onCreate reads the theme style through ActionBarHelper; the same value later
     * themes the action bar in onStart and names the activity in share text.
     */
    int themeStyle = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist the screen shows; the playlist receiver replaces it when a load or expansion
     * completes, and it stays null until then for expandable playlists.
     */
    Playlist playlist;
    private Toast toast = null;
    SeekBar seekBar;
    TextView timeCurrentView;

    private View trackInfoView;
    /**
     * Track-info dialog contents, written by the info callbacks, shown by onPrepareDialog and
     * carried across recreation by onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; a saved non-null value makes onCreate load the
     * playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    TrackInfoLoader infoLoader;

    private boolean retainingInstance;
    /**
     * List scroll state captured by onSaveInstanceState or onRestoreInstanceState and applied once
     * in onResume.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null when the menu has none or is not built yet; progressRunning
     * then remembers that a spinner is owed.
     */
    private MenuItem refreshItem;
    private boolean progressRunning;

    /**
     * Added to adapter positions to form playlist indexes; it is private and only read here, so it
     * stays 0.
     */
    private int positionOffset;
    private CacheSyncTask backgroundTask;
    /**
     * True when the track resources need expansion; it chooses between loading through the manager
     * service and building the playlist directly, and decides whether onRestart reloads and onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Each flag gates both the context-menu entry and its handler; as initialised only sharing is
     * on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    AudioService audioService;
    private Radio56344$AudioServiceReceiver audioReceiver;
    /**
     * connected marks a live binding and bindRequested a bind already asked for, so onStart never
     * binds twice; onStop clears both when it unbinds.
     */
    boolean connected = false;
    private boolean bindRequested = false;

    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;

    /**
     * Audio cache service; when it is null, download and delete requests go out as startService
     * intents instead of direct calls.
     */
    AudioCacheService cacheService;
    boolean cacheConnected;
    boolean cacheBindRequested = false;

    private TextView trackTitleView;
    private ImageView artworkView;

    private boolean shareActionVisible = false;

    private Radio56344$SetRingtoneReceiver ringtoneReceiver;
    private Radio56344$PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text set as the track title, even when no title view exists; saved across recreation
     * and compared with the no-track string by the audio receiver.
     */
    String statusText;

    /**
     * Posts the error and no-track notices from onPrepareDialog so they run after the current step
     * finishes.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Started when the service is paused and stopped in the other playback states by the
     * receivers.
     */
    ProgressController bufferingIndicator = new ProgressController(
        new ProgressCallback(this));

    /**
     * Posted one second ahead by refreshPlaybackUi whenever the service is playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Builds the views and the control bar, restores saved dialog and status fields, then either
     * starts a playlist load or builds the playlist in place, depending on whether a load is
     * already running and whether the tracks are expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The control bar is a stub replaced by the radio control layout; the stub is hidden if
        // inflating gives no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(0xffffffff);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already set, and every one found sends its clicks
        // to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        if (themeStyle == -1)
            themeStyle = ActionBarHelper.getThemeStyle(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarHelper.setHomeEnabled(actionBar, false);

            ActionBarHelper.applyTheme(actionBar, themeStyle);
        }

        ListView l = getListView();

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(l);

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null)
            frostingView.setBackgroundColor(0x7f333333);

        boolean getTrackInfo = false;

        // Restores track-info and status fields after recreation; a saved pending item marks that
        // an info fetch was interrupted.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                getTrackInfo = true;

            trackInfoTitle = savedInstanceState
                .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Re-shows the last title at once instead of waiting for a service broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable tracks) or built here from the resource arrays.
        if (!Radio56344_PlaylistManager.isLoading(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio56344_track_types, R.array.Radio56344_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Maximum age of the saved playlist; zero while track info
                // is shown or being fetched.
                long migrationDelay = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || getTrackInfo)
                    migrationDelay = 0;

                // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // Radio56344$PlaylistManagerReceiver.
                loadPlaylist(migrationDelay);
            }
            else
            {
	            // The playlist comes from four parallel resource arrays with repeat OFF;
	            // currentPlayOrder gives SEQUENTIAL here when neither a playlist nor a bound
	            // service exists yet.
	            playlist = new PlaylistBuilder(this)
	            .setId("Radio56344/radio_playlist_337041_283381_56344")
	            .addTracks(this, R.array.Radio56344_track_files,
	            		R.array.Radio56344_track_titles,
	            		R.array.Radio56344_track_descriptions,
	            		R.array.Radio56344_track_types)
	            .setExpandMode(ExpandMode.AUTOMATIC)
	            .setPlaylistMode(currentPlayOrder())
	            .setRepeatMode(RepeatMode.OFF)
	            .setOwner(getClass().getName())
	            .build();

	            updateListAdapter(l);
            }
        }
        else
        {
            // A load is already running and its reply will fill the playlist; only a fresh start
            // recomputes the expandability flags, since a saved state has restored them.
            if (savedInstanceState == null)
            {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio56344_track_types, R.array.Radio56344_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, showRefreshProgress only sets progressRunning and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio56344_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        AppHelper.init(this);
    }

    /**
     * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound,
     * showing a long toast for the first failed check instead. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and for ringtones a phone
     * radio; the outcome comes back to Radio56344$SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    PlayerType uriType = item.getType();

                    if (uriType.isLiveStream())
                    {
                        Toast
                            .makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                    soundTypeLabel(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
                        // blocks ringtones, and notification and alarm sounds are allowed either
                        // way.
                        boolean phoneEnabled = !(telephony != null
                                               && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        if (phoneEnabled || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                            intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
                                type);

                            startService(intent);
                        }
                        else
                        {
                            Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing migrationDelay as the
     * max-age extra; a day from onCreate and onRestart, zero while track info is involved.
     */
    private void loadPlaylist(long migrationDelay)
    {
        Intent intent = new Intent(
        		"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.LOAD",
            null, this, Radio56344_PlaylistManager.class);

        intent.putExtra(
        	"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56344_playlist.json");
        intent
        		.putExtra(
        				"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
            migrationDelay);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only repoints it at the current playlist,
     * then scrolls to the row savePlaybackState stored; a null ListView does nothing.
     */
    void updateListAdapter(ListView l)
    {
        if (l != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_radio56344));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Missing keys default to 0, so a first run starts at the top of the list.
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

            if (savedValues != null)
            {
                int prevPosition = savedValues.getInt("listIndex", 0);
                int prevTop = savedValues.getInt("listTop", 0);

                getListView().setSelectionFromTop(prevPosition, prevTop);
            }
        }
    }

    /**
     * Applies the order to the screen's playlist and to the service's playlist, skipping either
     * when null, stores its name under PLAYLIST_MODE in the shared AudioActivity preferences, and
     * toasts the message when it is non-empty.
     */
    private void setPlayOrder(PlaylistMode order, String message)
    {
        if (playlist != null)
            playlist.setPlaylistMode(order);

        Playlist toNotify = null;

        if (audioService != null)
        {
            toNotify = audioService.getPlaylist();
        }

        if (toNotify != null)
        {
            toNotify.setPlaylistMode(order);
        }

        SharedPreferences savedValues = getSharedPreferences(
            "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);

        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());

                // commit writes synchronously, so the new order is stored before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Priority: the screen's playlist, then the bound service, then SEQUENTIAL; the shuffle toggle
     * and every new playlist take their order from here.
     */
    final PlaylistMode currentPlayOrder()
    {
        PlaylistMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getPlaylistMode();
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the mode on the service itself rather than on its playlist, then on the screen's
     * playlist, and stores its name under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.setRepeatMode(mode);

        SharedPreferences savedValues = getSharedPreferences(
            "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);

        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores the first visible row and its pixel offset, which updateListAdapter restores with
     * setSelectionFromTop, plus the playlist's playback state and current index. Example: row 12
     * scrolled 30 pixels above the list top saves listIndex 12 and listTop -30.
     */
    private void savePlaybackState()
    {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int y = (v == null) ? 0 : v.getTop();

        // Activity-private preferences, separate from the AudioActivity file that holds play order
        // and repeat mode.
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", y);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Sends the current playlist to the manager service for writing to the file loadPlaylist
     * reads; the PLAYLIST_SAVED reply needs no handling.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
        		"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.SAVE",
            null, this, Radio56344_PlaylistManager.class);

        intent.putExtra(
        	"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56344_playlist.json");
        intent.putExtra(
        	"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);

        startService(intent);
    }

    /**
     * Asks the manager service to fill an empty playlist with the same id, order and owner from
     * the resource arrays and to save it afterwards; the refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion error hides it. If the builder gives null, a toast shows
     * and the list is re-bound to the existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
        		"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.EXPAND",
            null, this, Radio56344_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this)
        .setId("Radio56344/radio_playlist_337041_283381_56344")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(currentPlayOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName());

        Playlist p = playlistBuilder.build();

        if (p != null)
        {
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", p);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio56344_track_files);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio56344_track_titles);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio56344_track_descriptions);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            	R.array.Radio56344_track_types);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56344_playlist.json");
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

            startService(intent);

            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            updateListAdapter(getListView());
        }
    }

    /**
     * Copies title, time and button state from the service, but only when it is bound and playing
     * this screen's playlist.
     */
    final void refreshPlaybackUi()
    {
        if (audioService == null || !isServicePlayingPlaylist())
            return;

        // The title is set only when trackTitleView is null, which holds after creation, onStop or
        // playTrack; a position of -1 shows 0:00.
        if (audioService.hasCurrentTrack())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();

            if (pos != -1)
                setTimeText(TimeFormatter.format(pos));
            else
                setTimeText("0:00");

            // While playing, positionUpdater is posted once, a second later.
            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(
                    positionUpdater, 1000);
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses separated by commas, then the URI when shareable, all wrapped in
     * the listening_to string. Example: title T, artist A, no album, year Y gives "T (A, Y)", and
     * with a shareable URI U, "T (A, Y) U". Without a title only the URI is used; a null item or
     * one with neither yields an empty string, which callers replace with the activity title.
     */
    private String describeTrack(AudioItem item)
    {
        String artworkText = "";

        if (item != null)
        {
            String title = item.getTitle();

            if (title != null && title.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String trackLabel = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackLabel += " (";

                    if (hasArtist)
                    {
                        trackLabel += artist;

                        if (hasAlbum)
                        {
                            trackLabel += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackLabel += album;

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.hasShareableUri())
                {
                    if (trackLabel.length() > 0)
                        trackLabel += " ";

                    trackLabel += item.getUri();
                }

                artworkText = trackLabel;
            }
            else
            {
                title = item.getUri();

                if (title != null && title.length() > 0)
                    artworkText = item.getUri();
            }
        }

        return artworkText.length() > 0 ? getString(R.string.listening_to, artworkText) : "";
    }

    /**
     * Chooses share text from the service's now-playing text plus its item's shareable URI, else
     * from the playlist's current item through describeTrack, else from the activity title.
     */
    private Intent createShareIntent()
    {
        String artworkText = "";

        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();

            // A no-track now-playing text is skipped, but a shareable URI is still added after it.
            if (title == null
                || title.length() == 0
                || title.equals(getString(R.string.no_track)))
            {
            }
            else
            {
                artworkText = getString(R.string.listening_to,
                    title);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.hasShareableUri())
            {
                if (artworkText.length() > 0)
                    artworkText += " ";

                artworkText += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            artworkText = describeTrack(playlist.getCurrentItem());
        }

        if (artworkText.length() == 0)
        {
            artworkText = getString(R.string.listening_to,
                ActionBarHelper.getActivityTitle(this, themeStyle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, artworkText);
        return intent;
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist;
     * every other case shows play and hides pause, and stop is never changed.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean hasPlaylist = playing ? isServicePlayingPlaylist() : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (hasPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (hasPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * With the refresh item present, the spinner replaces its icon now; otherwise progressRunning
     * defers it until onCreateOptionsMenu finds the item.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
            refreshItem.setActionView(null);

        progressRunning = false;
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist; it gates
     * every receiver update and chooses how prev and next behave.
     */
    final boolean isServicePlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();

            if (playlist.isSamePlaylist(p))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * A null or empty URI, or no cache service, counts as not cached; otherwise the cache's file
     * path for the URI must exist on disk.
     */
    boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
               && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other type throws, so
     * setAsSound callers pass only these.
     */
    private String soundTypeLabel(int type)
    {
        String result = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Records the text in statusText even when no title view exists, so it survives recreation and
     * the receivers can compare against it.
     */
    void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks up the time view lazily; the receivers later use timeCurrentView to show it again.
     */
    void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Selects index in the playlist, hands the playlist to the service and sends its play action
     * with the index; the item is fetched from the adapter, so index has to be a valid adapter
     * position.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                intent.putExtra(
                	"com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);

                startService(intent);

                // Cleared so the next refreshPlaybackUi sets the title again for the new track.
                trackTitleView = null;

                // When not connected, the same play intent is used to bind; otherwise the screen
                // refreshes at once.
                if (!connected)
                {
                    bindRequested = true;
                    boolean bound = bindService(
                        intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Dispatches control clicks by view id; play, pause and stop send service actions only while a
     * service is bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // With no playlist, track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra(
                    	"com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                    	"com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays another playlist or none, prev and next only move this
                // playlist's selection and redraw the list without starting playback.
                if (isServicePlayingPlaylist())
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlaylistMode currentMode = currentPlayOrder();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (currentMode == PlaylistMode.SEQUENTIAL)
                {
                    setPlayOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setPlayOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // saved preference rather than from the playlist.
                RepeatMode currentMode = PodcastPreferences.getRepeatMode(this);

                switch (currentMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Binds the audio service once and registers each of the three receivers when not already
     * registered; onStop unregisters and nulls them, so the next onStart registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBarHelper.applyTheme(getSupportActionBar(), themeStyle);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while an earlier one is still pending.
        if (!connected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev283381.app337041.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra(
            	"com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
                3);
            boolean bound = bindService(
                intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
            intentFilter.addAction(
            	"com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
            	"com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
            	"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
            	"com.mivorio.dev283381.app337041.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio56344$AudioServiceReceiver(this);

            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56344$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter(
            	"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter
                .addAction(
                	"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter
                .addAction(
                	"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter
                .addAction(
                	"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
            	"com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio56344$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        // Returns at once while audioService is null; the receivers update the screen once
        // broadcasts arrive.
        refreshPlaybackUi();
    }

    /**
     * For expandable playlists, coming back from the background re-expands if the manager last
     * expanded, or reloads the saved copy if it last saved; other statuses leave the playlist
     * alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            ActivityTracker.restartSession();

            PlaylistStatus playlistStatus = Radio56344_PlaylistManager
                .getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, the same max age
                // onCreate uses.
                long migrationDelay = 24 * 60 * 60 * 1000;

                loadPlaylist(migrationDelay);
            }
        }
    }

    /**
     * Applies the saved list scroll once and then drops it, so later resumes do not jump back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);

            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    /**
     * Inflates the radio menu and the default menu, keeping the share and refresh items only when
     * their flags allow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Only with shareActionVisible does the share provider receive a fresh intent; otherwise
        // the share item is removed.
        if (shareActionVisible)
        {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);

        	if (shareMenuItem != null)
        	{
            	ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                shareActionProvider
                	.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(createShareIntent());
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only when needRefreshAction; a spinner deferred by
        // progressRunning is shown now that it does.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands; items not marked handled still pass to ActionBarHelper and then to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:

                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            case R.id.goto_current_track:

                if (playlist != null)
                {
                    AudioService service = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            case R.id.refresh:
                // Scroll position is saved first, so updateListAdapter restores it when the
                // expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; otherwise they fall through unhandled.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
            	startActivity(createShareIntent());
            	handled = true;
                break;

        }

        // The shuffle entries leave handled false, so after changing the order they also pass to
        // ActionBarHelper and the superclass.
        if (handled || ActionBarHelper.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    /**
     * Item ids are adapter positions, and adding positionOffset turns them into playlist indexes;
     * an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled;

        int index = item.getItemId();

        if (index != -1)
        {
            index = index + positionOffset;

            switch (item.getGroupId())
            {
                case GROUP_RINGTONE:

                    // Each sound group re-checks its flag, matching the gate in
                    // onCreateContextMenu.
                    if (ringtoneEnabled)
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                case GROUP_NOTIFICATION:

                    if (notificationEnabled)
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case GROUP_ALARM:

                    if (alarmEnabled)
                        setAsSound(index, RingtoneManager.TYPE_ALARM);

                    break;
                case GROUP_TRACK_INFO:

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null)
                        {
                             item2.getType().isLiveStream();
                             trackInfoItem = item2;
                             // Showing the metadata dialog triggers onPrepareDialog, which starts
                             // the fetch for trackInfoItem.
                             showDialog(DIALOG_GETTING_METADATA_ID);
                        }
                    }

                    break;
                case GROUP_SHARE:

                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);

                            if (item2 != null)
                            {
                                String artworkText = describeTrack(item2);

                                if (artworkText.length() == 0)
                                {
                                    artworkText = getString(R.string.listening_to,
                                        ActionBarHelper.getActivityTitle(this, themeStyle));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, artworkText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                case GROUP_DOWNLOAD_PLAY:

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        // Only downloadable, non-live items are fetched: directly when the cache
                        // service is bound, else through an intent to AudioCacheService. The two
                        // download groups differ only in the last argument and the AUTOPLAY extra.
                        if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(
                                    item2.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
                                    this, AudioCacheService.class);
                                intent
                                    .putExtra(
                                    	"com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra(
                                	"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case GROUP_DOWNLOAD:

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(
                                    item2.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
                                    this, AudioCacheService.class);

                                intent
                                    .putExtra(
                                    	"com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra(
                                	"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case GROUP_REMOVE_DOWNLOAD:

                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null)
                            cacheService.cancelDownload(item2.getUri());
                    }

                    break;
                case GROUP_REMOVE_FILE:

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(item2.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
                                    null, this,
                                    AudioCacheService.class);
                                intent.putExtra(
                                	"com.mivorio.dev283381.app337041.extra.FROM_URI",
                                    item2.getUri());
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Both play groups start the chosen item at once through playTrack.
                case GROUP_PLAY_SINGLE:
                    playTrack(index);
                    break;
                case GROUP_PLAY_NEXT:
                    playTrack(index);
                    break;
                case GROUP_APPEND:
                {
                    // Acts only when the chosen row is the current item of the playlist the
                    // service holds; the service is then refreshed and sent its pause action.
                    boolean updatePlaylist = audioService != null
                                             && playlist != null ? playlist
                        .isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index) : false;

                    if (updatePlaylist)
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case GROUP_INSERT_NEXT:
                {
                    boolean updatePlaylist = audioService != null
                                             && playlist != null ? playlist
                        .isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index) : false;

                    // Same check as the append group, but the service is sent its stop action.
                    if (updatePlaylist)
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case GROUP_REPLAY:
                {
                    // Replay rewinds the service when the row is its current item and resets that
                    // item's cached progress to 0; other rows only get their cached progress
                    // reset, and the list redraws when anything changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        boolean updatePlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                        if (updatePlaylist)
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.rewind();

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(index), 0);

                            refresh = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                refresh = true;
                            }
                        }

                        if (refresh)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);

        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the background task,
     * unbinds the service and unregisters the three receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio56344_PlaylistManager.isSaving(this))
            savePlaylist();

        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);

            backgroundTask = null;
        }

        // A pending bind is unbound too, so the next onStart can bind afresh.
        if (connected || bindRequested)
        {
            unbindService(audioConnection);
            connected = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so both views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityTracker.stopSession();
    }

    /**
     * Cancels any running info fetch and drops the service and artwork references.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (artworkView != null)
        {
            artworkView.setImageDrawable(null);
            artworkView.setBackgroundDrawable(null);

            artworkView = null;
        }
    }

    /**
     * Stores list scroll, the pending info item, dialog texts and scroll, and the status and
     * refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        // Stored only while a fetch is pending; onCreate treats its presence as an interrupted
        // fetch.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is shown.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null)
        	{
        		trackInfoScrollY = sv.getScrollY();
        		state.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Kept until onResume applies it to the list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        listState = state.getParcelable("listState");
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        Object result = null;
        retainingInstance = true;

        result = super.onRetainNonConfigurationInstance();

        return result;
    }

    /**
     * Builds each dialog once per id; onPrepareDialog refreshes its contents before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_PROGRESS_ID:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);                
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new OkClickListener(this))
                    .setOnCancelListener(
                        new DialogCancelListener(this)).create();
                break;
            case DIALOG_GETTING_METADATA_ID:

                // An indeterminate progress dialog whose cancel runs CancelMetadataListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
 
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(
        				new CancelMetadataListener(
        						this));

            	dialog = progressDialog;
            	break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the track-info dialog, each optional field's heading, divider and text are shown
     * together when the field is non-empty and hidden together otherwise; the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    ScrollView s = null;

                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                    {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                        	artistView.setText(trackInfoArtist);
                        	artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View sinfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sinfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView sinfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0)
                    {
                        if (sinfoHeading != null)
                            sinfoHeading.setVisibility(View.VISIBLE);
                        if (sinfoLine != null)
                            sinfoLine.setVisibility(View.VISIBLE);
                        if (sinfoView != null)
                        {
                            sinfoView.setText(trackInfoShoutcast);
                            sinfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sinfoHeading != null)
                            sinfoHeading.setVisibility(View.GONE);
                        if (sinfoLine != null)
                            sinfoLine.setVisibility(View.GONE);
                        if (sinfoView != null)
                            sinfoView.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descView != null)
                        {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // With a description shown, the saved scroll offset is applied after
                            // layout by a posted runnable.
                            s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            
                            if (s != null)
                            	s.post(new ScrollToOffsetRunnable(this, s));
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_METADATA_ID)
        {
        	// For the metadata dialog, starts the fetch that suits the item: a stream-info
        	// download for live streams, an asset read for bundled assets, a file read otherwise,
        	// each reporting to its callback.
        	AudioItem item = trackInfoItem;
        	
        	if (item != null)
        	{
        	 	 if (item.getType().isLiveStream())
        	 	 {
        	 		trackInfoItem = item;
             		StreamInfoCallback callback = new StreamInfoCallback(this, item);
             		DownloadTask2 task = new DownloadTask2(callback);
             		trackInfoTask = task;
             		task.execute(item.getUri());
        	 	 }
        	 	 else
        	 	 {
        	 		trackInfoItem = item;
             		TrackInfoCallback callback = new TrackInfoCallback(this, item);

             		if (item.isAsset())
             		{
             			AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
             			trackInfoTask = assetLoadTask;
             			try
             			{
             				String uri = item.getUri();
             				String audioFolder = playlist != null ? playlist.getFolder() : null;

             				// Assets are read under the playlist folder when one is set. Example:
             				// folder "audio" and URI "a.mp3" open "audio/a.mp3".
             				if (audioFolder != null && !"".equals(audioFolder))
             					uri = audioFolder + "/" + uri;

             				AssetFileDescriptor fd = getAssets().openFd(uri);
             				assetLoadTask.execute(fd);
             			}
             			catch (IOException e)
             			{
             				// If the asset cannot be opened, the pending fetch is cleared and an
             				// error notice posted instead of running the task.
             				e.printStackTrace();
             				trackInfoTask = null;
             				trackInfoItem = null;

             				if (handler != null)
             					handler.post(new ErrorPoster(this, item));
             				return;
             			}
             		}
             		else
             		{
             			FileTask fileTask = new FileTask(callback);
             			trackInfoTask = fileTask;
             			fileTask.execute(item.getUri());
             		}
        	 	 }
        	}
        	else
        	{
             	// With no item pending, a no-track notice is posted.
             	if (handler != null)
             		handler.post(new NoTrackPoster(this));
        	}
        }
    }

    /**
     * Plays the tapped row's playlist index; negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = positionOffset + position;

        if (index >= 0)
            playTrack(index);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Only rows with a valid playlist index get a menu; every entry takes the adapter position as
     * its id, which onContextItemSelected turns back into an index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = adapterInfo.position + positionOffset;

        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());

                // Track info appears only for a non-null item, while the sound and share entries
                // follow their flags.
                menu.add(GROUP_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                menu.add(GROUP_RINGTONE, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
