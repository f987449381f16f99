/*
 * A list screen for one radio station: it builds a playlist from resource arrays, or asks a
 * playlist manager service to load or expand a saved one, and shows it in a list. It binds to an
 * audio service and drives playback by sending it intents. Broadcast receivers registered in
 * onStart and removed in onStop keep the title, elapsed time, buttons and list in step with that
 * service and with the playlist manager. The shared playlist field is replaced whenever a loaded
 * or expanded playlist arrives, and audioService stays null until the connection object fills it
 * in. Track details come from a background task started when the progress dialog is prepared; its
 * results fill fields that the info dialog then shows.
 */
package com.mivorio.dev283381.app337041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Also the click listener for the play, pause and stop buttons of the inflated controls; onClick
 * picks the action from the clicked view's id.
 */
public class Radio56346
        extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Playlist shown in the list and handed to the audio service. It stays null until it is built
     * in onCreate or delivered by the playlist manager, so nearly every use is null-checked. Each
     * delivery replaces the whole object.
     */
    Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    boolean playbackActive;
    /**
     * Receiver for playlist manager broadcasts. It is non-null only between registration in
     * onStart and removal in onStop, and the null check there stops a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private RadioCacheRefreshTask loadTask;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly. The value is saved across recreation so a restore during loading keeps it.
     */
    private boolean playlistExpandable;

    /**
     * Added to each list position to get a playlist index, both on row clicks and in the context
     * menu. With 0, row 3 maps to playlist index 3.
     */
    private int listOffset;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needsRefreshAction;
    /**
     * Pending flag for the refresh spinner. showRefreshProgress sets it when the menu item does
     * not exist yet, and onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Refresh item captured from the inflated menu. It is null when the menu has no refresh entry
     * or is not built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the track info dialog (id 2) is up. It is saved and restored, gates filling that
     * dialog in onPrepareDialog, and turns the playlist reload age to zero in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The title and the following detail strings fill the info dialog. A null or empty value hides
     * that section's heading, divider and text, except the title, which falls back to a stock
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured on save so the description can be
     * scrolled back after recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set just before showDialog(3), read in
     * onPrepareDialog to pick the task, and saved under "GettingTrackInfo" so a rotation mid-fetch
     * reopens the progress dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching details for trackInfoItem. It is replaced on each fetch, cleared when opening
     * an asset fails, and cancelled in onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Feature switches that decide which context-menu entries are offered and whether a chosen
     * entry acts. Only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses between a share action provider on the menu item and removing the share item from
     * the menu.
     */
    private boolean shareProviderEnabled = false;
    boolean listeningEnabled = false;

    /**
     * The value -1 marks the theme as unresolved, so onCreate asks ActionBarHelper for it once.
     * onStart reapplies the stored value.
     */
    private int themeColor = -1;

    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable savedListState;

    /**
     * Cached title view. Clearing it in playTrackAt and onStop makes updateNowPlaying write the
     * service's now-playing text again.
     */
    private TextView trackTitleText;
    /**
     * Last title text written, even when the view was missing. It is saved under "StatusText" and
     * compared against the no-track string when playback stops.
     */
    String statusText;
    /**
     * Elapsed time view, looked up lazily by setElapsedText. It is also the view on which
     * positionUpdater is posted.
     */
    TextView timeText;
    private ImageView artView;

    /**
     * Found lazily in the Stopped case of the audio receiver and cleared in onStop. When it is
     * null, position broadcasts only update the time text.
     */
    SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by the service connection; null until bound and again after onDestroy. Every playback
     * action checks it first.
     */
    AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, so onStart and playTrackAt do not
     * bind twice before the connection reports back. onStop unbinds if either flag is set and
     * clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When null, the download and delete context actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. It is used for error and no-metadata updates after a failed fetch.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new AudioServiceConnectionAlt(this);

    private ServiceConnection audioCacheConnection = new CacheServiceConnectionAlt(this);

    TrackInfoLoader trackInfoTaskHolder;

    /**
     * Started when playback pauses and stopped on preparing, playing and stopped, around a
     * runnable built on this activity.
     */
    ProgressController progressTimer = new ProgressController(
            new BlinkVisibilityRunnableAlt(this));

    /**
     * Posted on timeText one second after updateNowPlaying finds the service playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnableAlt(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells the tracker first; the default handling then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The stub is pointed at the radio controls layout before inflating. The inflated id -1
        // lets the inflated root keep its own id, and the stub is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are empty on a fresh activity, so each is looked up here and given
        // this activity as click listener. A layout without that id leaves the field null, and the
        // button is skipped.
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

        // No other controls for radio activity
        if (themeColor == -1) {
            // Resolved only while still -1, so the theme is read once per activity instance.
            themeColor = ActionBarHelper.getThemeStyle(this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Home is disabled on the action bar, and the stored theme is applied when a bar
            // exists.
            ActionBarHelper.setHomeEnabled(ab, false);
            ActionBarHelper.applyTheme(ab, themeColor);
        }

        ListView lv = getListView();

        // Long presses on rows now reach onCreateContextMenu.
        registerForContextMenu(lv);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour: alpha 0x7F, roughly half opacity, over a dark grey.
            frosting.setBackgroundColor(0x7F333333);
        }

        // Becomes true when the previous instance had either dialog open, so the saved playlist
        // can be reloaded with a zero age instead of a day.
        boolean showingDialog = false;
        // Restores every value written by onSaveInstanceState under the same keys; absent strings
        // come back null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writes the saved title back to the view only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needsRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // When the manager is not already loading, this instance starts the work. It either
        // requests the saved expanded playlist or builds the playlist straight from the four
        // resource arrays.
        if (!Radio56346_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56346_track_types,
                    R.array.Radio56346_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Load the previously expanded playlist
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || showingDialog) {
                    // If showing dialog,
                    // the user is probably just re-orienting,
                    // so no reason to reload.
                    maxAge = 0L;
                }
                // The age is 24*60*60*1000 = 86,400,000 ms, one day, unless a dialog was open, in
                // which case it is 0. It travels as the MAX_AGE_MILLISECS extra.
                loadPlaylistAfter(maxAge);
            } else {
                // Build the playlist directly from the resources.
                playlist = new PlaylistBuilder(this)
                        .setId("Radio56346/radio_playlist_337041_283381_56346")
                        .addTracks(this,
                                R.array.Radio56346_track_files,
                                R.array.Radio56346_track_titles,
                                R.array.Radio56346_track_descriptions,
                                R.array.Radio56346_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(currentShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // The adapter can only be set once the playlist exists. The list is also scrolled
                // back to the saved position.
                refreshListAdapter(lv);
            }
        } else {
            // A load is already running, so the result comes through the playlist receiver. On a
            // fresh start the expandable flag is recomputed here; on a restore the saved value is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio56346_track_types,
                        R.array.Radio56346_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // If the menu item is not created yet, this only sets the pending flag, and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio56346_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow the volume keys to be handled even when
        // no audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        AppHelper.init(this);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position.
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Row 2 with listOffset 0 gives playlist index 2. The item id keeps the raw position 2,
        // and the offset is added again when the item is selected.
        int index = info.position + listOffset;

        if (playlist != null) {
            // An out-of-range index yields an empty menu with no header.
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());

                    menu.add(6, info.position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A null item gets a generic header and no track-info entry, but the sound and
                    // share entries are still offered.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    menu.add(1, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, info.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, info.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, info.position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Managed dialogs: 0 comes from DialogFactory, 2 shows track details, and 3 is an
     * indeterminate progress dialog shown while details are fetched. Each id is created once here
     * and refilled by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Inflated with no parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new RadioDismissClickListener(this))
                        .setOnCancelListener(
                                new RadioCancelDismissListener(this)).create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog goes to a listener that holds this activity.
                pd.setOnCancelListener(new RadioCancelTaskListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the menu from two resources. The share provider receives an intent built now, so its
     * text reflects what is playing when the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needsRefreshAction) {
            // Keeps the refresh item only when needsRefreshAction is set. A spinner requested
            // before the menu existed is shown now, which also clears the pending flag.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running details fetch and drops references to the service, the pending item and
     * the art view's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Maps the row to a playlist index through listOffset and ignores negative results before
     * starting playback.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's items first. Anything still unhandled goes to ActionBarHelper and then
     * to the default implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action and
                    // class, not through a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshListAdapter can restore it when the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                handled = true;
                startActivity(buildShareIntent());
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the helper and the default handling.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Persists the list scroll, the playback state and the current index on every pause.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();

        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Refills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts
     * the fetch that will produce those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title string; the title row itself is
                    // never hidden.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }


                // Each detail section has a heading, a divider line and a text. A non-empty value
                // shows all three with the text set, and an empty or null value hides all three.
                // Album, year, shoutcast and description follow the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {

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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {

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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {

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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {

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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view so it runs after the new
                        // description text has been laid out.
                        ScrollView descriptionScroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroll != null) {
                            descriptionScroll.post(
                                    new RadioScrollRunnable(this, descriptionScroll));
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
        } else if (id == 3) {
            // The fetch is chosen by item kind. Live streams go to DownloadTask2 with the URI,
            // assets are opened as a file descriptor, and other items go to FileTask with the URI.
            // currentTask always holds the task just started.
            if (trackInfoItem != null) {
                AudioItem audioItem = trackInfoItem;

                if (audioItem.getType().isLiveStream()) {
                    trackInfoItem = audioItem;


                    StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt(this, audioItem);
                    DownloadTask2 task = new DownloadTask2(callback);
                    currentTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;

                    RadioMetadataCallback callback =
                            new RadioMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        currentTask = task;
                        AssetFileDescriptor fd = null;
                        try {
                            String path = audioItem.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                            // A non-empty playlist folder is joined to the asset path. Folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the URI unchanged.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }

                            fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new RadioNoMetadataUpdater(this, audioItem));
                            }
                        }
                    } else {
                        FileTask task = new FileTask(callback);
                        currentTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // With no pending item, for example after a recreation in which none was saved, an
                // error toast is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new RadioTrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Only expandable playlists are checked on restart. A saved status reloads with a one-day age,
     * an expanded status expands again, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.restartSession();
            PlaylistStatus status = Radio56346_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L; // 1 day
                loadPlaylistAfter(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The list state is held until onResume, which applies it once and clears the field.
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads, so the names on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // Stored only during a fetch, so the restored value is null otherwise and no progress
        // dialog is implied.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is shown; otherwise the last
        // stored value is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        // Save current track info:
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reapplies the theme and reads the player type. It then binds to the audio service unless a
     * bind is already pending and registers the three receivers that onStop removes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            Intent serviceIntent = new Intent("com.mivorio.dev283381.app337041.audio.action.START",
                    null, this, AudioService.class);
            // The same player type value is sent with play requests in onClick.
            serviceIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
            bindRequested = true;
            bindService(serviceIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service.
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens for the ringtone service's success and error actions.
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens for the load, not-loaded, save, expand and error results of the playlist
            // manager.
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service connection has set audioService.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the load task, and
     * unbinds from the service. It then removes every receiver and drops the cached views so they
     * are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio56346_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected, and both
            // flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        // Also clears the pending spinner flag, so a later menu rebuild does not show a stale
        // spinner.
        hideRefreshProgress();

        ActivityTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService radio = audioService;


    }

    /**
     * Play hands the current playlist to the service and starts it at the playlist's current
     * index, or 0 with no playlist. Previous and next go to the service only when it holds this
     * playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) (getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) (getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between sequential and shuffle based on currentShuffleMode and shows a
                // short message.
                if (currentShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
                // from the stored preference rather than the playlist's own mode.
                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id selects the
     * action. An id of -1 and unknown groups go to the default handler, and every other case
     * reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        if (index != -1) {
            // Adds listOffset back to turn the row position into a playlist index.
            int actualIndex = listOffset + index;
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action checks its switch again, so a disabled type does nothing
                    // even if its item is present.
                    if (ringtoneEnabled) {
                        setAsSound(actualIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsSound(actualIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsSound(actualIndex,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(actualIndex);
                            if (audioItem != null) {
                                // describeTrack returns an empty string only when both title and
                                // URI are empty. In that case the share text falls back to the
                                // listening-to string with the activity title.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ActionBarHelper.getActivityTitle(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Records the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog for id 3.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            if (!audioItem.getType().isLiveStream()) {

                            }
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 14:
                    playTrackAt(actualIndex);
                    break;

                case 15:
                    playTrackAt(actualIndex);
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track. Auto-play is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean canUseService =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(actualIndex);
                        if (canUseService) {
                            // Click the pause button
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
                        boolean canUseService =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(actualIndex);
                        if (canUseService) {
                            // Click the stop button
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

                // For the row that is playing, the service rewinds and the cached progress is
                // reset to 0. For any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;

                        boolean canUseService =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(actualIndex);
                        if (canUseService) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(actualIndex), 0);
                            }
                            modified = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(actualIndex), 0);
                                modified = true;
                            }
                        }

                        if (modified) {
                            BaseAdapter adapter = (BaseAdapter) (getListAdapter());
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download with auto-play. Items that cannot be downloaded and live streams are
                // ignored. Without a connected cache service the request goes out as a DOWNLOAD
                // intent carrying the URI and the auto-play flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(),
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
                                        null,
                                        this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.mivorio.dev283381.app337041.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the previous case but with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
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

                // Cancelling needs a connected cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Removes the item's cached file, directly or through a DELETE intent when the
                // cache service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.getUri());
                            } else {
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
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Moves the playlist cursor and reads the row item from the adapter at the same index. It then
     * gives the service this playlist with auto-play off and sends a play request carrying the
     * index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = (AudioItem) getListAdapter()
                .getItem(index);
        if (audioItem != null) {
            if (audioService != null) {
                // Make sure the service has the same
                // playlist as the listener,
                // if there is a playlist.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Clearing the cached view makes the next updateNowPlaying write the new track's
                // title.
                trackTitleText = null;

                // Bind to the audio service if not bound yet.
                if (!serviceBound) {
                    // The play intent doubles as the bind intent when the service is not connected
                    // yet. Once bound, the display is updated right away.
                    bindRequested = true;
                    bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    // Whether the track at the given URI is already in the download cache.
    boolean isCached(String uri) {
        // A null cache service, or a null or empty URI, returns false without checking the file
        // system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loaded) {
        // With no service playlist, the loaded one is simply handed over. When the service's
        // playlist matches ours, only its playback state is copied across.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.matches(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int position = current.getCurrentIndex();
                    // The service playlist's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded playlist, by
                    // item first and then by URI. For example, if the service plays item X, its
                    // index is -1, and X sits at 5 in the loaded list, the loaded cursor becomes
                    // 5.
                    if (position == -1 ||
                            !AudioItem.isSame(current.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = loaded.indexOf(audioItem);
                            if (position == -1) {
                                position = loaded.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // A position of -1 or out of range leaves the loaded playlist's cursor as it
                    // was.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }

                loaded.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(loaded);
            audioService.refresh();
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service holds the same
     * playlist. It gates the audio broadcasts, the play buttons, and whether previous and next go
     * to the service.
     */
    final boolean isPlayingPlaylist() {
        boolean result = (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Sends the whole playlist as a parcel to the manager's save action under the fixed file name
     * used by load and expand.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.SAVE",
                null,
                this,
                Radio56346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56346_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Requires mounted external storage and a valid playlist item, and refuses live streams. The
     * actual setting is done by SetRingtoneService with the item, the playlist folder and the
     * type, and each failure path shows a toast.
     */
    private void setAsSound(int index, int type) {
        // Make sure external storage is available.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only a reported
                        // phone type of NONE blocks the ringtone type; notification and alarm
                        // sounds are allowed anyway.
                        boolean hasPhone = !(manager != null &&
                                manager.getPhoneType() ==
                                        TelephonyManager.PHONE_TYPE_NONE);

                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Removes the spinner and clears the pending flag so it is not replayed.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * With the menu item present, the spinner is shown at once and the pending flag cleared.
     * Otherwise the flag is set for onCreateOptionsMenu to act on.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A shareable
     * URI is appended after a space, and the result is wrapped in the listening-to string. An
     * empty title falls back to the bare URI with no details.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            description = audioItem.getTitle();
            if (description == null ||
                    description.length() <= 0) {
                description = audioItem.getUri();
                if (description == null ||
                        description.length() <= 0) {
                    description = "";
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                // Holds the item's year despite the variable name; it fills the last slot of the
                // brackets.
                String genre = audioItem.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasArtist || hasAlbum || hasGenre) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasGenre) {
                        description += genre;
                    }

                    description += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.getUri();
                }

            }
        }

        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll that savePlaybackPosition stored, defaulting to row 0 at offset 0.
     */
    private void refreshListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio56346));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) (getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Acts only when the service is connected and holding this playlist. The title is written only
     * when no title view is cached. A position of -1 shows "0:00". While playing, the position
     * refresh is scheduled one second ahead.
     */
    final void updateNowPlaying() {
        if (audioService != null) {
            int elapsed = 0;
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        setElapsedText(TimeFormatter.format(elapsed));
                    } else {
                        setElapsedText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        if (timeText != null) {
                            timeText.postDelayed(positionUpdater,
                                    1000L);
                        }
                    }
                } else {
                    setElapsedText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Finds the time view on first use; a layout without it makes this do nothing.
     */
    void setElapsedText(String elapsed) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(elapsed);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives a save and
     * restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Play and pause swap visibility. Playing counts only when the service also holds this
     * playlist, so another playlist playing still shows the play button.
     */
    private void updatePlayButtons(boolean playing) {
        boolean realPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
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
     * Applies the mode to the service and the local playlist. It then stores the enum name under
     * REPEAT_MODE with a synchronous commit and shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Updates the local playlist and the service's own playlist object separately, since they may
     * differ. It then stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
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

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev283381.app337041.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Asks the manager to load the saved file no older than maxAge. The result arrives at the
     * playlist receiver, where a not-loaded result falls back to expandPlaylist.
     */
    private void loadPlaylistAfter(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.LOAD",
                null, this, Radio56346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                "Radio56346_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends an empty spec with this playlist's id, modes and owner, plus the four resource array
     * ids. It asks for a save after expanding and shows the spinner until the receiver gets an
     * expanded or expansion-error result.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.EXPAND",
                null, this,
                Radio56346_PlaylistManager.class);

        Playlist loadInitSpec = new PlaylistBuilder(this)
                .setId("Radio56346/radio_playlist_337041_283381_56346")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(currentShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (loadInitSpec != null) {
            intent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
                    loadInitSpec);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio56346_track_files);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56346_track_titles);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56346_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56346_track_types);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
                    "Radio56346_playlist.json");
            intent.putExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When no spec can be built, the current list is shown again with its saved scroll.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * The local playlist's mode takes precedence, then the service's, with SEQUENTIAL when neither
     * exists.
     */
    final PlaylistMode currentShuffleMode() {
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
     * Stores the first visible row and its top edge in pixels. If row 7 is first with its top 30
     * px above the list, this gives 7 and -30, which setSelectionFromTop later restores. The
     * playback state name and current index are added when a playlist exists.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    String state = playlist.getPlaybackState().name();
                    editor.putString("playerState", state);
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Prefers the service's now-playing text, skipping the no-track placeholder, and adds a
     * shareable URI. Without a current service track it describes the playlist's current item, and
     * if the text is still empty it uses the activity title.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            // "Listening to [App Name]"
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio56346 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio56346 radio1 = radio;
        }
    }

    /**
     * Updates the screen from audio service broadcasts, but only while the service holds this
     * activity's playlist; all other broadcasts are ignored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Radio56346 radio;

        public AudioServiceReceiver(Radio56346 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (radio.isPlayingPlaylist()) {
                if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
                    // The broadcast must carry a STATE extra naming a PlaybackState constant,
                    // since valueOf throws on a null or unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blinking, and resets the seek bar and time to zero.
                        case Preparing:
                            if (radio.audioService != null) {
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayButtons(true);
                            if (radio.progressTimer != null &&
                                    radio.timeText != null) {
                                radio.progressTimer.stop();
                                radio.timeText.setVisibility(View.VISIBLE);
                            }
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setElapsedText("0:00");
                            break;

                        case Playing:
                            radio.updateNowPlaying();
                            radio.updatePlayButtons(true);
                            if (radio.progressTimer != null && radio.timeText != null) {
                                radio.progressTimer.stop();
                                radio.timeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the progress controller.
                        case Paused:
                            radio.updatePlayButtons(false);
                            if (radio.progressTimer != null) {
                                radio.progressTimer.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before being reset.
                            if (radio.seekBar == null) {
                                radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                            }
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setElapsedText("0:00");
                            radio.updatePlayButtons(false);
                            if (radio.progressTimer != null && radio.timeText != null) {
                                radio.progressTimer.stop();
                                radio.timeText.setVisibility(View.VISIBLE);
                            }
                            // A title other than the no-track placeholder is blanked on stop.
                            if (radio.statusText != null &&
                                    !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so rows can reflect the new
                    // state.
                    BaseAdapter adapter =
                            (BaseAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
                    if (radio.seekBar != null) {
                        int value = intent.getIntExtra(
                                "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(value);
                        radio.setElapsedText(TimeFormatter.format(value));
                    } else {
                        int value = intent.getIntExtra(
                                "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                        radio.setElapsedText(TimeFormatter.format(value));
                    }
                } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. While the service is stopped, any
                    // other text is replaced by a blank unless the placeholder is already shown.
                    if (title == null || title.length() == 0) {
                        title = radio.getString(R.string.no_track);
                    } else if (radio.audioService != null &&
                            radio.audioService.getState() == PlaybackState.Stopped) {
                        if (radio.statusText != null &&
                                !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            title = "";
                        }
                    }

                    radio.setTrackTitle(title);
                } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String message =
                            intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
                    if (message != null) {
                        radio.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager, falls back to expanding when none could be
     * loaded, and hides the spinner when an expansion finishes or fails.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio56346 radio;

        public PlaylistManagerReceiver(Radio56346 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or already holds the one being replaced, so the new one
                // should take over.
                boolean reconcile = false;
                if (radio.audioService != null) {
                    reconcile =
                            radio.audioService.getPlaylist() == null ||
                                    radio.audioService.getPlaylist().isSamePlaylist(radio.playlist);
                }

                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
                // Read before the field is replaced, so the previous playlist's shuffle mode
                // carries over to the loaded one.
                PlaylistMode shuffleMode = radio.currentShuffleMode();
                Playlist playlist = intent.getParcelableExtra(
                        "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

                if (playlist != null) {
                    radio.playlist = playlist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(shuffleMode);

                    radio.syncServicePlaylist(radio.playlist);

                    radio.refreshListAdapter(radio.getListView());
                    // Saves straight after installing the loaded playlist.
                    radio.savePlaylist();

                    if (reconcile) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                    }

                    radio.updateNowPlaying();

                    // Restarts the progress controller when this playlist is paused in the
                    // service.
                    if (radio.audioService != null) {
                        if (radio.isPlayingPlaylist()) {
                            if (radio.audioService.getState() == PlaybackState.Paused) {
                                if (radio.progressTimer != null) {
                                    radio.progressTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Resort to the default spec by expanding the playlist.
                radio.expandPlaylist();
            } else if ("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as a loaded playlist without saving, since the expand
                // request already asked the manager to save. The spinner is hidden even when no
                // playlist came back.
                boolean reconcile = false;
                if (radio.audioService != null) {
                    reconcile =
                            radio.audioService.getPlaylist() == null ||
                                    radio.audioService.getPlaylist().isSamePlaylist(radio.playlist);
                }

                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
                PlaylistMode shuffleMode = radio.currentShuffleMode();
                Playlist playlist = intent.getParcelableExtra(
                        "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

                if (playlist != null) {
                    radio.playlist = playlist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(shuffleMode);

                    radio.syncServicePlaylist(radio.playlist);

                    radio.refreshListAdapter(radio.getListView());

                    if (reconcile) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                    }
                }

                radio.hideRefreshProgress();
            } else if ("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the spinner. The STATUS extra must name a
                // PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            radio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio56346 radio;

        public SetRingtoneReceiver(Radio56346 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
