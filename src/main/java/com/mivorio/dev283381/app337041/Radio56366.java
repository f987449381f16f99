/*
 * Runs a list screen for a fixed radio playlist, with play, pause, stop, previous and next
 * controls. Playback is handed to a bound AudioService, and cache actions go to AudioCacheService.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Radio56366_PlaylistManager, whose broadcasts replace the playlist field and push it
 * to the service through syncPlaylistWithService. Playback changes come back as
 * AudioServiceReceiver broadcasts, which update the title, time text, buttons and list icons only
 * while isServiceOnPlaylist holds. onStart binds the service and registers three receivers, and
 * onStop undoes both and saves an expandable playlist.
 */
package com.mivorio.dev283381.app337041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * onCreate registers the activity as the click listener of the play, pause and stop buttons, and
 * onClick dispatches on the clicked view's id.
 */
public class Radio56366 extends SherlockListActivity 
    implements View.OnClickListener
{

    /**
     * Playlist shown in the list and handed to the service. It stays null until onCreate builds it
     * or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one, and each such broadcast
     * replaces the whole object, so most methods null-check it first.
     */
    Playlist playlist;

    /**
     * Set when the binder connects and cleared on disconnect and in onDestroy, so every use is
     * null-checked and may see null between onStart and the connection callback.
     */
    AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
     * a second registration when onStart runs again without an onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Tracks whether the service is bound
     */
    boolean serviceBound = false;
    /**
     * True from a bindService call until onServiceConnected or onServiceDisconnected. With
     * serviceBound it keeps onStart from binding twice and tells onStop to unbind even when the
     * connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Added to list positions in onListItemClick, onCreateContextMenu and onContextItemSelected to
     * get a playlist index; with its starting value of 0 a list position is the playlist index.
     */
    private int positionOffset;

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. showRefreshProgress and
     * hideRefreshProgress swap its action view, and while it is null they can only record the wish
     * in refreshInProgress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Listener for playlist manager results, registered in onStart and unregistered in onStop,
     * with the same null-guard pattern as audioServiceReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays, and kept across
     * recreation through the saved state. It gates loading in onCreate, saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Pending request to show refresh progress, raised when showRefreshProgress runs before the
     * refresh menu item exists; onCreateOptionsMenu consumes it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists, and saved
     * and restored with the instance state.
     */
    private boolean refreshNeeded;

    /**
     * Cached title view, looked up lazily by setTrackTitle. playTrack and onStop null it, and
     * refreshPlaybackUi takes a null value as its cue to reload the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState
     * while the dialog shows and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY; 
    /**
     * The trackInfo text fields fill the rows of track info dialog 2; a null or empty value hides
     * that row's heading, divider and text. All of them go through the saved instance state.
     */
    String trackInfoTitle; 
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet resolved; onCreate then fetches the theme style from ActionBarHelper, and
     * onStart and the share fallback text reuse it.
     */
    int themeColor = -1;
    /**
     * Track info loader in flight for dialog 3. Cancelling that dialog or destroying the activity
     * cancels it, and a failed asset open clears it.
     */
    TrackInfoTask currentTask; 
    /**
     * Set by onRetainNonConfigurationInstance and cleared by onPause. When true at connect time,
     * onServiceConnected only restores the title, buttons and time ticker instead of refreshing
     * the service.
     */
    private boolean retainingConfig;

    /**
     * Decides in onCreateOptionsMenu whether the share item keeps its ShareActionProvider or is
     * removed.
     */
    private boolean shareEnabled;
    /**
     * ringtoneAllowed, alarmAllowed, notificationAllowed and shareAllowed gate context menu
     * entries. An entry is only added when its flag is true, and onContextItemSelected checks the
     * flag again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean alarmAllowed;
    private boolean notificationAllowed;
    private boolean shareAllowed = true;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily on a Stopped broadcast and nulled in onStop. POSITION_CHANGED handling
     * takes its seek-bar path only while this is set.
     */
    SeekBar seekBar;
    /**
     * Current position label, looked up lazily by setTimeText and used as the view that
     * timeUpdater posts itself on.
     */
    TextView timeText;
    TrackInfoTask backgroundTask;
    
    /**
     * Connection for AudioService; bindService in onStart or playTrack delivers its callbacks on
     * the main thread.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            
            // The binder must be this app's ServiceBinder; a null service leaves the flags
            // untouched, so bindRequested stays true.
            audioService = (AudioService)((ServiceBinder)service).getService();
            if (audioService != null)
            {
                serviceBound = true;
                bindRequested = false;
                // Hands the activity's playlist to the service first, so the checks below see the
                // playlist the service will now use.
                syncPlaylistWithService(playlist);
                if (playlist != null && audioService.getPlaylist() != null)
                {
                    // Applies the service's own playlist mode to the playlist it now holds.
                    audioService.getPlaylist().setPlaylistMode(audioService.getPlaylistMode());
                }
                // A normal start refreshes the service state; a start after a retained
                // configuration change only restores the visible controls.
                if (!retainingConfig)
                {
                    if (playlist != null)
                    {
                        Playlist ps = audioService.getPlaylist();
                        // Refreshes when the service has no playlist, or holds a different object
                        // that still matches this playlist, such as a copy delivered by the
                        // playlist manager.
                        if (ps == null || (ps != playlist && ps.matches(playlist)))
                        {
                            audioService.refresh();
                            PlaybackState st = audioService.getState();
                            // Autoplay is turned off unless the service is already Playing or
                            // Paused, so only an existing session keeps going.
                            if (st != PlaybackState.Playing && st != PlaybackState.Paused)
                            {
                                audioService.setAutoPlay(false); 
                            }
                        }
                    }
                    // Updates the title, time and buttons from the service once the connection is
                    // usable.
                    refreshPlaybackUi(); 
                }
                else
                {
                    // Shows the service's now-playing text and the pause button only when the
                    // service is on this playlist; otherwise the play button shows.
                    if (isServiceOnPlaylist())
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                    }
                    else
                    {
                        updatePlayPauseButtons(false);
                    }
    
                    // While playing, starts the once-a-second time ticker; timeUpdater reposts
                    // itself only while the service keeps playing.
                    if (audioService.isPlaying())
                    {
                        if (timeText == null)
                        {
                            timeText = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeText != null)
                        {
                            timeText.postDelayed(timeUpdater, 1000);
                        }
                    }
                }
            }
        }

        // Clears both flags so that the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioService = null;
            bindRequested = false;
            serviceBound = false;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Its runnable hides the time text. AudioServiceReceiver starts the controller on Paused, and
     * stops it and shows the time text again on Playing, Stopped and Preparing.
     */
    ProgressController progressIndicator = new ProgressController(new Runnable() {

        public void run()
        {
            if (timeText != null)
            {
                timeText.setVisibility(View.INVISIBLE);
            }
        }

    });

    // Whether we're showing track info
    boolean showingTrackInfo;
    // Used to show track info dialog
    AudioItem trackInfoItem;
    // Track info dialog view
    private View trackInfoView;
    // Audio caching support
    AudioCacheService audioCacheService;
    /**
     * True while audioCacheService holds a connected service; set and cleared by
     * audioCacheConnection.
     */
    boolean audioCacheBound;

    /**
     * Each run reads the service position, formats it with TimeFormatter and shows it, with -1
     * shown as 0:00. It reposts after 1000 ms only while isPlaying is true, so the loop ends by
     * itself on pause or stop.
     */
    Runnable timeUpdater = new Runnable() {

        public void run()
        {
            if (timeText != null && audioService != null)
            {
                int p = audioService.getPosition(); 
                if (p != -1)
                {
                    setTimeText(TimeFormatter.format(p));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeText.postDelayed(timeUpdater, 1000);
                }
            }
        }
        
    };
    /**
     * Last text given to setTrackTitle, kept even while the view is missing. It is saved as
     * StatusText and compared with the no_track string on Stopped broadcasts.
     */
    String statusText;
    /**
     * Created with the activity on the main thread, so the error toast and fallback runnables
     * posted from onPrepareDialog run after the current dialog preparation finishes.
     */
    private final Handler uiHandler = new Handler();
    boolean optionFlag = false;
    private TrackInfoTask loadTask;
    /**
     * Holds the list view's state between onRestoreInstanceState and onResume, which applies it
     * once and then clears it.
     */
    private Parcelable listState;
    /**
     * onDestroy clears its drawables and drops the reference.
     */
    private ImageView albumArtView;
    /**
     * Connection for AudioCacheService; a successful connect calls refreshPlaybackUi so the
     * playback display is updated once the cache service is reachable.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            if (audioCacheService != null)
            {
                audioCacheBound = true;
                refreshPlaybackUi();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheService = null;
            audioCacheBound = false;
        }
        
    };

    /**
     * Builds share text as title, then any present artist, album and year in parentheses, then the
     * URI when it is shareable. Example: title Song, no artist, album LP, year 1999 gives Song
     * (LP, 1999). Without a title only the URI is used, and with neither the result is an empty
     * string.
     */
    private String describeTrack(AudioItem item) 
    {
        // Create text describing set item
        String itemDesc = ""; 
        if (item != null)
        {
            if ((itemDesc = item.getTitle()) != null
                    && itemDesc.length() > 0)
            {
                // Add additional data if it exists
                String addin1 = item.getArtist();
                String addin2 = item.getAlbum();
                String addin3 = item.getYear();
                boolean a1 = (addin1 != null && addin1
                        .length() > 0);
                boolean a2 = (addin2 != null && addin2
                        .length() > 0);
                boolean a3 = (addin3 != null && addin3
                        .length() > 0);
                // Parentheses appear only when at least one extra exists, and commas go only
                // between present values; an artist with a year but no album gives Artist, Year.
                if (a1 || a2 || a3)
                {
                    itemDesc += " (";
                    if (a1)
                    {
                        itemDesc += addin1;
                        if (a2)
                        {
                            itemDesc += ", " + addin2;
                        }
                        if (a3)
                        {
                            itemDesc += ", " + addin3;
                        }
                    }
                    else if (a2)
                    {
                        itemDesc += addin2;
                        if (a3)
                        {
                            itemDesc += ", " + addin3;
                        }
                    }
                    else if (a3)
                    {
                        itemDesc += addin3;
                    }
                    itemDesc += ")";
                }
                // The URI is added only for items that report a shareable URI, separated from the
                // title text by one space.
                if (item.hasShareableUri())
                {
                    if (itemDesc.length() > 0)
                    {
                        itemDesc += " ";
                    }
                    itemDesc += item.getUri();
                }
                
            }
            else if ((itemDesc = item.getUri()) != null && itemDesc.length() > 0)
            {
                itemDesc = item.getUri();
            }
            else
            {
                itemDesc = "";
            }
        }
        else
        {
            itemDesc = "";
        }
        // Empty input gives an empty string rather than a bare listening_to text, so callers can
        // detect it and fall back to the activity title.
        return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, an item that
     * is not a live stream, and phone hardware when a ringtone is asked for. Only then does it
     * pass the item, the playlist folder and the sound type to SetRingtoneService. Each failed
     * check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // getTypeName throws IllegalArgumentException for any soundType other than the three
        // RingtoneManager types, so callers must pass one of those.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams have no fixed file, so they are refused with a message naming
                    // the sound type.
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without phone hardware can't take a ringtone
                        boolean hasPhone = true;
                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone; only
                        // PHONE_TYPE_NONE marks a device without telephony.
                        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                        { 
                            hasPhone = false;
                        } 
                        // Only ringtones need telephony; notification and alarm sounds still go
                        // ahead on such devices.
                        if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE)
                        { 
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the folder, and the type as one of the
                            // RingtoneManager constants.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist under the given age limit.
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
     * expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAgeMillis) 
    {
        Intent loadIntent = new Intent("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.LOAD", null, this, Radio56366_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56366_playlist.json");
        loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the PlaylistAdapter the first time and afterwards only swaps its playlist, then
     * restores the scroll spot that saveListPosition stored. A null list view skips everything.
     */
    private void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // Keeps one adapter for the activity's life, so its list state is not lost on each
            // playlist replacement.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56366));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are the activity's private preferences, separate from the named file used for
            // the playlist and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
            if (prefs != null)
            {
                int li = prefs.getInt("listIndex", 0);
                int lt = prefs.getInt("listTop", 0);
                // Missing keys default to 0, which scrolls to the top of the list.
                getListView().setSelectionFromTop(li, lt);
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * different objects, then commits it synchronously under PLAYLIST_MODE. A null or empty
     * toastText shows nothing.
     */
    private void setPlaylistMode(PlaylistMode newMode, String toastText) 
    {
        if (playlist != null)
        { 
            playlist.setPlaylistMode(newMode); 
        } 
        // The service's playlist is read here, so a service that is not bound yet only gets the
        // new mode through the persisted value.
        Playlist ps = audioService != null ? audioService.getPlaylist() : null; 
        if (ps != null)
        {
            ps.setPlaylistMode(newMode); 
        } 
        // A named preferences file shared by both mode setters; commit writes to disk before
        // returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE); 
        if (prefs != null) 
        { 
            SharedPreferences.Editor editor = prefs.edit(); 
            if (editor != null) 
            { 
                editor.putString("PLAYLIST_MODE", newMode.name()); 
                editor.commit(); 
            } 
        } 
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText); 
        }
    }

    /**
     * Unlike setPlaylistMode, the repeat mode goes to the service itself rather than to the
     * service's playlist, then to the local playlist and to REPEAT_MODE in the named preferences.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) 
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode); 
        } 
        if (playlist != null)
        { 
            playlist.setRepeatMode(newMode); 
        } 
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE); 
        if (prefs != null) 
        { 
            SharedPreferences.Editor editor = prefs.edit(); 
            if (editor != null) 
            { 
                editor.putString("REPEAT_MODE", newMode.name()); 
                editor.commit(); 
            } 
        } 
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText); 
        }
    }

    /**
     * Reuses the single toast so a new message replaces one still showing; null or empty messages
     * are ignored.
     */
    private void showToast(String message) 
    {
        if (message != null && message.length() > 0) 
        { 
            // The toast is created with empty text and then given the message each time.
            if (toast == null) 
            { 
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
            } 
            if (toast != null) 
            { 
                toast.setText(message); 
                toast.show(); 
            } 
        } 
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this playlist, play
     * otherwise. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        // A service playing some other playlist still shows the play button here.
        servicePlaying = servicePlaying && isServiceOnPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (servicePlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (servicePlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the track has a cached copy on disk
    private boolean isCached(String uri)
    {
        // Resolves the cache path through the cache service and checks the file exists; it is
        // false while the cache service is not connected or the URI is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of one track: it marks the index as current, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. It binds when not already bound. With no
     * service connected it only moves the playlist's current index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // Setting the index before setPlaylist lets the service see the chosen track as
            // current.
            playlist.setCurrentIndex(trackIndex);
        }
        ListAdapter adapter = getListAdapter();
        AudioItem item = (AudioItem)adapter.getItem(trackIndex);
        if (item != null)
        {
            if (audioService != null) 
            { 
                // The play intent goes through startService, so playback keeps running after
                // onStop unbinds.
                audioService.setPlaylist(playlist); 
                audioService.refresh();
                audioService.setAutoPlay(false); 
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio56366.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex); 
                startService(playIntent); 
                // Clearing the cached view makes refreshPlaybackUi fill the title from the
                // service's now-playing text.
                trackTitleView = null;
                // bindRequested keeps onStart from binding again before the connection callback
                // arrives.
                if (!serviceBound)
                { 
                    bindRequested = true; 
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE); 
                } 
                else
                { 
                    refreshPlaybackUi(); 
                }
            }
        }
    }

    /**
     * Hands a playlist to the service while keeping the service's current track selected in it. If
     * the service holds an unrelated playlist that does not match, nothing is handed over.
     * Otherwise the service state is copied onto the new playlist, which then replaces the
     * service's playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Try to synchronize non-visible playlist's track index
            // with new playlist's track index
            Playlist ps = audioService.getPlaylist();
            // With no playlist in the service the new playlist is handed over directly, keeping
            // its own index and state.
            if (ps != null)
            {
                // Compares with the playlist field rather than the argument; every caller here
                // passes that field, so both are the same object.
                if (!ps.matches(playlist))
                {
                    // The same playlist in another copy: the index is carried over. An unrelated
                    // playlist leaves the service untouched through the return below.
                    if (ps.isSamePlaylist(newPlaylist))
                    {
                        // If the service playlist's current index still points at the item the
                        // service plays, that index is reused. Example: index 4 holds the playing
                        // item, so the new playlist's current index becomes 4.
                        int resetIndex = ps.getCurrentIndex();
                        boolean useCurrentTrack = false;
                        if (resetIndex != -1)
                        {
                            AudioItem od = ps.getItem(resetIndex);
                            if (AudioItem.isSame(od, audioService.getCurrentItem()))
                            {
                                useCurrentTrack = true;
                            }     
                        }
                        // Otherwise the playing item is searched for in the new playlist, first as
                        // an item and then by URI. Found at 7 gives index 7; not found gives -1.
                        if (!useCurrentTrack) 
                        {
                            AudioItem item = audioService.getCurrentItem(); 
                            resetIndex = -1;
                            if (item != null)
                            {
                                resetIndex = newPlaylist.indexOf(item); 
                                if (resetIndex == -1)
                                {
                                    resetIndex = newPlaylist.indexOfUri(item.getUri()); 
                                } 
                            } 
                        }
                        // -1 and out-of-range values leave the new playlist's current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(resetIndex))
                        {
                            newPlaylist.setCurrentIndex(resetIndex);
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                // Copies the service's playback state so list icons show the playing or paused
                // track right away.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // The service then refreshes against the playlist it has just received.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looks the time label up on first use; a layout without it makes the call do nothing.
     */
    private void setTimeText(String s)
    {
        if (timeText == null)
        {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other value throws.
     */
    private String getTypeName(int soundType) 
    {
        String typeName = null; 
        switch (soundType)
        {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default: 
            throw new IllegalArgumentException("Invalid type: " + soundType); 
        }
        return typeName;
    }

    /**
     * statusText is recorded before the view lookup, so the text survives for saving even when the
     * view is missing.
     */
    private void setTrackTitle(String s) 
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Sends the playlist manager an empty playlist shell with this id, mode and owner, plus the
     * four resource arrays to fill it from. The manager is asked to save the result to the JSON
     * file. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    final void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.EXPAND", null, this, Radio56366_PlaylistManager.class);
        PlaylistBuilder pb = new PlaylistBuilder(this); 
        // Repeat mode is OFF in the shell, but the EXPANDED handler sets the preference value on
        // the returned playlist.
        Playlist newPlaylist = pb.setId("Radio56366/radio_playlist_337041_283381_56366")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build(); 
        // If the builder gives nothing, the current playlist stays and the adapter is rebound to
        // it.
        if (newPlaylist != null)
        {
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", newPlaylist);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56366_track_files);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56366_track_titles);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56366_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56366_track_types);
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56366_playlist.json");
            // Asks the manager to write the expanded result to the same file that
            // loadSavedPlaylist reads.
            expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // Before the options menu exists this only sets refreshInProgress, which
            // onCreateOptionsMenu honours later.
            showRefreshProgress();
        } 
        else
        {
            Toast.makeText(Radio56366.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        } 
    }

    /**
     * Takes the mode from the activity's playlist first, then from the connected service, and
     * falls back to SEQUENTIAL when neither exists.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null; 
        if (playlistMode == null) 
        { 
            if (playlist != null) 
            { 
                playlistMode = playlist.getPlaylistMode(); 
            } 
            else if (audioService != null) 
            { 
                playlistMode = audioService.getPlaylistMode(); 
            } 
            else 
            { 
                playlistMode = PlaylistMode.SEQUENTIAL; 
            } 
        } 
        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel offset, so refreshListAdapter can return to the
     * same scroll spot through setSelectionFromTop. It also stores the playlist's playback state
     * and current index. Runs on every pause and before a refresh.
     */
    private void saveListPosition()
    {
        int lastListPos = getListView().getFirstVisiblePosition(); 
        View v2 = getListView().getChildAt(0); 
        // An empty list has no child view, so the offset is stored as 0.
        int top = v2 == null ? 0 : v2.getTop(); 
        SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit(); 
            if (editor != null) 
            { 
                editor.putInt("listIndex", lastListPos); 
                editor.putInt("listTop", top); 
                if (playlist != null) 
                { 
                    // getPlaybackState must be non-null here, because name() is called on it.
                    editor.putString("playerState", playlist.getPlaybackState().name()); 
                    editor.putInt("currentTrack", playlist.getCurrentIndex()); 
                } 
                editor.commit(); 
            } 
        } 
    }

    /**
     * Gate used across the class: true only when a service is connected, a playlist exists and it
     * matches the service's playlist. AudioServiceReceiver drops every broadcast while this is
     * false.
     */
    final boolean isServiceOnPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityTracker is told before the default back handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Transport actions go to the service as intents.
     * Previous and next fall back to moving the local playlist when the service is on another
     * playlist, and the two indicator boxes cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) 
    {
        if (v != null)
        {
            int id = v.getId(); 
            if (id == R.id.play)
            {
                // Play hands this playlist to the service before sending the play action, so the
                // service plays this list even if it held another one. With no service connected
                // the click is ignored.
                if (audioService != null) 
                { 
                    audioService.setPlaylist(playlist); 
                    audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio56366.this, audioService.getClass()); 
                    // Plays the playlist's current index, or index 0 when there is no playlist;
                    // PLAYER_TYPE is sent as 3.
                    playIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); 
                    playIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
                    startService(playIntent); 
                } 
            } 
            else if (id == R.id.pause)
            {
                if (audioService != null) 
                { 
                    // Pause and stop only send the action; the buttons change when the service
                    // broadcasts its new state.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio56366.this, audioService.getClass()); 
                    startService(pauseIntent); 
                } 
            } 
            else if (id == R.id.stop)
            {
                if (audioService != null) 
                { 
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio56366.this, audioService.getClass()); 
                    startService(stopIntent); 
                } 
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn, and nothing starts playing.
                if (isServiceOnPlaylist())
                {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, Radio56366.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio56366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous, with the local move made as a MANUAL advance.
                if (isServiceOnPlaylist())
                {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, Radio56366.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio56366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } 
                else
                { 
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off."); 
                } 
            } 
            else if (id == R.id.indicator_repeat_box)
            { 
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the value
                // PodcastPreferences reports; any other value changes nothing.
                RepeatMode newMode = PodcastPreferences.getRepeatMode(this);
                switch (newMode)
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * The menu item's id carries the list position set in onCreateContextMenu, and positionOffset
     * turns it into a playlist index. The group id picks the action. Example: a long-press on row
     * 2 with offset 0 makes index 2.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem itm) 
    {
        boolean res = true;
        // Get index of selected item
        int menuIndex = itm.getItemId();
        // An id of -1 means the item did not come from this list's menu, so it goes to the default
        // handling.
        if (menuIndex != -1)
        {
            menuIndex += positionOffset;
        }
        else
        {
            return super.onContextItemSelected(itm);
        }
        // Do command
        switch (itm.getGroupId())
        {
        // Groups 14 and 15 both play the chosen track through playTrack.
        case 14:
        case 15:
            // Play selected item
            playTrack(menuIndex);
            break;
        case 16:
            // Pause, and stop below, act only when the chosen track is the service's current track
            // on this playlist; any other row does nothing.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))
            {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, Radio56366.this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))
            {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, Radio56366.this, audioService.getClass()));
            }
            break;
        // Stores the item and opens progress dialog 3; onPrepareDialog starts the matching
        // metadata loader from trackInfoItem.
        case 6:
            // Track info
            if (playlist != null)
            {
                AudioItem item = (AudioItem)playlist.getItem(menuIndex);
                if (item != null)
                {
                    boolean stream = item.getType().isLiveStream();
                    trackInfoItem = item;
                    // trackInfoItem is saved in onSaveInstanceState, so a recreated activity still
                    // knows which track was being fetched.
                    showDialog(3);
                }
            }
            break;
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only if its
        // flag allows it.
        case 1:
            if (ringtoneAllowed)
            {
                setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (notificationAllowed)
            {
                setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (alarmAllowed)
            {
                setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        // Builds a plain-text share chooser intent from describeTrack; errors are shown as toasts
        // and no activity is started.
        case 4:
            if (shareAllowed)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(menuIndex);
                    if (shareItem != null)
                    {
                        String itemDesc = describeTrack(shareItem);
                        // An item with no title and no URI falls back to listening_to with the
                        // activity title.
                        if (itemDesc.length() == 0)
                        {
                            itemDesc = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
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
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
        // Groups 11 and 12 download a non-stream, downloadable track; they differ only in the last
        // startDownload argument and the AUTOPLAY extra, true for 11 and false for 12.
        case 11:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(menuIndex);
                // Live streams and items that are not downloadable are skipped without a message.
                if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream())
                {
                    // A connected cache service is called directly; otherwise a DOWNLOAD intent
                    // starts AudioCacheService with the URI.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(item2.getUri(), false, true);
                    }
                    else
                    {
                        // Tell audio cache service to start its downloading
                        // service
                        Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item2.getUri());
                        intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
            }
            break;
        case 12:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(menuIndex);
                if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(item2.getUri(), false, false);
                    }
                    else
                    {
                        // Tell audio cache service to start its downloading
                        // service
                        Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item2.getUri());
                        intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling needs the connected cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item2 = playlist.getItem(menuIndex);
                if (item2 != null)
                {
                    audioCacheService.cancelDownload(item2.getUri());
                }
            }
            break;
        // Removes the track from the cache, directly when connected or through a DELETE intent to
        // AudioCacheService.
        case 19:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(menuIndex);
                if (item2 != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(item2.getUri());
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item2.getUri());
                        startService(deleteIntent);
                    }
                }
            }
            break;
        // Resets saved progress to 0. If the row is the service's current track on this playlist,
        // the service is also refreshed, autoplay is turned off and the track rewound.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean refreshViews = false;
                // forceUpdate is true only when the row is the service's current track on this
                // very playlist.
                boolean forceUpdate = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                if (forceUpdate)
                {
                    // If selected track is currently streaming, stop it.
                    // Doesn't matter if it's paused
                    audioService.refresh();
                    audioService.setAutoPlay(false);
                    audioService.rewind();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(menuIndex), 0);
                    }
                    refreshViews = true;
                }
                else
                {
                    // For other rows the reset needs the cache service; without it the list is not
                    // redrawn.
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(menuIndex), 0);
                        refreshViews = true;
                    }
                }
                // Redraws the list so progress indicators show the reset.
                if (refreshViews)
                {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Unknown groups go to the default handling, whose result is returned.
        default:
            res = super.onContextItemSelected(itm);
            break;
        }
        return res;
    }

    /**
     * Inflates the layout and controls, wires the buttons, themes the action bar and restores
     * saved fields. It then gets the playlist in one of three ways: wait for a load already
     * running, load the saved file, or build it synchronously from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Swaps the stub for the radio_controls layout; View.NO_ID keeps the inflated layout's own
        // id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflaterResult = stub.inflate();
            if (inflaterResult == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation so buttons in the inflated controls are found;
        // the lookup is null-checked for layouts without them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // Resolved once per instance; onStart reapplies it to the action bar each time.
        if (themeColor == -1)
        {
            themeColor = ActionBarHelper.getThemeStyle(this);
        }
        // Set up action bar.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, themeColor);
        }
        ListView listView = getListView();

        // Long-pressing a row now opens onCreateContextMenu.
        registerForContextMenu(listView);
        final View wrapView = findViewById(R.id.background_frosting);
        if (wrapView != null)
        {
            wrapView.setBackgroundColor(0x7F333333);
        }
        // True when the saved state shows the track info dialog open or its load in progress; that
        // case loads the saved playlist with an age limit of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // Restore which view is showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoItem is only stored while a load is pending, so either saved flag means the
            // track info flow was active.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The saved keys differ from the field names, so renames must keep both sides in step
            // with onSaveInstanceState.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If the manager is not loading now, an expandable playlist is loaded from disk and
        // arrives by broadcast, leaving the playlist null until then; a plain one is built right
        // here and shown.
        if (!Radio56366_PlaylistManager.isLoading(this))
        {
            // Recomputed from resources even after recreation, overriding any restored value.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio56366_track_types, R.array.Radio56366_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Try to load playlist from disk; no age limit while the
                // track info screen is involved
                long maxAgeMillis = 0;
                // Any other start allows a saved playlist up to 24 hours old.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAgeMillis = 86400000; // 24 hrs
                }
                loadSavedPlaylist( maxAgeMillis);
            }
            else
            {
                // Builds the full playlist from the four parallel resource arrays, with the repeat
                // mode from PodcastPreferences, then binds it to the list.
                playlist =
                        new PlaylistBuilder(this)
                                .setId("Radio56366/radio_playlist_337041_283381_56366")
                                .addTracks(this,
                                        R.array.Radio56366_track_files,
                                        R.array.Radio56366_track_titles,
                                        R.array.Radio56366_track_descriptions,
                                        R.array.Radio56366_track_types)
                                .setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlaylistMode(getPlaylistMode())
                                .setRepeatMode(PodcastPreferences.getRepeatMode(this))
                                .setOwner(getClass().getName())
                                .build();
                refreshListAdapter(listView);
            }
        } 
        else
        { 
            // A load is already running, so its broadcast supplies the playlist. Expandability is
            // recomputed only on a fresh start; after recreation the restored value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio56366_track_types, R.array.Radio56366_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If playlist manager service is running, assume
            // playlist is being expanded right now
            if (Radio56366_PlaylistManager.isExpanding(this))
            {
                // The running manager is treated as expanding, so progress shows until its
                // broadcast arrives.
                showRefreshProgress();
            }
        }
        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // ActivityTracker and AppHelper are set up after the UI is in place.
        ActivityTracker.onCreate(this);
        AppHelper.init(this);
    }

    /**
     * Adds entries only for a valid playlist index. Each entry's id is the raw list position, so
     * onContextItemSelected adds positionOffset once. A null item gets the generic header and no
     * track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The same offset is added here for the validity check, while the stored id stays
        // unshifted.
        int indexOfClickedItem = info.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(indexOfClickedItem))
        {
            AudioItem item = (AudioItem)playlist.getItem(indexOfClickedItem);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Group 6 is track info and groups 1 to 4 are ringtone, notification, alarm and
                // share, matching the cases in onContextItemSelected.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed)
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress shown while track info loads, dialog 2 shows the
     * fetched info, and dialog 0 comes from DialogFactory. Content is filled in onPrepareDialog on
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id)
        {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the loader and forgets the item, so
            // onSaveInstanceState will not resume the load.
            progressDialog.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                    }
                    trackInfoItem = null;
                }
                
            });
            dlg = progressDialog;
            break;
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog can fill it on every showing of
            // the cached dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
                
            })
            .setOnCancelListener(new OnCancelListener() {

                // OK cancels the dialog too, so both ways of closing clear showingTrackInfo.
                public void onCancel(DialogInterface dialog)
                { 
                    showingTrackInfo = false;
                }
                
            })
            .create();
            break;
        case 0:
            dlg = DialogFactory.create(this);
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Inflates the radio menu and then the default menu. The share item stays only if shareEnabled
     * and the refresh item only if refreshNeeded; a deferred refresh progress is applied once that
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) 
        {

            MenuItem shareItem = menu.findItem(R.id.share); 
            if (shareItem != null) 
            { 
                // The share item must declare a ShareActionProvider; its intent is built from the
                // playback state at menu creation time.
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider)shareItem.getActionProvider(); 
                // The named history file lets the provider keep ranking the share targets the user
                // picked before.
                shareActionProvider.setShareHistoryFileName("share_history.xml"); 
                Intent shareIntent = buildShareIntent(); 
                shareActionProvider.setShareIntent(shareIntent); 
            }
        }
        else 
        { 
            menu.removeItem(R.id.share); 
        } 
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem stays null when the refresh item is removed, so later progress requests
        // fall back to the flag.
        if (refreshNeeded)
        {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (refreshInProgress) 
            { 
                showRefreshProgress(); 
            } 
        } 
        else 
        { 
            refreshMenuItem = null; 
            menu.removeItem(R.id.refresh); 
        } 
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track info loader and drops references to the item, the service and the album
     * art. Unbinding and receiver removal happen earlier in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService as = audioService;
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Cleared so no later callback finds an item to act on.
        trackInfoItem = null;
        audioService = null;
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Plays the tapped row's playlist index; a negative result is skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        int offsetPostion = position + positionOffset;
        if (offsetPostion >= 0)
        {
            playTrack(offsetPostion);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handled items return true. Items left with value false are offered to ActionBarHelper and
     * then to the default handling, and only when all of them decline does the method return
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        // Handle item selection
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio56366.this, audioService.getClass());
                startService(stopIntent);
            }
            value = true;
            break;
        case R.id.refresh:
            // The list position is saved first, so the adapter refresh after expansion can return
            // to it.
            saveListPosition();
            expandPlaylist();
            value = true;
            break;
        case R.id.share:
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            value = true;
            break;
        // The shuffle items change the mode silently, since a null toastText shows no toast, and
        // leave value false.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        // The repeat items need a playlist; without one they count as unhandled.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                value = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                value = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                value = true;
            }
            break;
        // Shows the no_current_track toast whether or not a playlist exists.
        case R.id.goto_current_track:
            if (playlist != null)
            {
                AudioService as = audioService;
            }
            Toast.makeText(Radio56366.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            value = true;
            break;
        default:
            value = false;
            break;
        }
        // Returns true when this switch, ActionBarHelper or the default handling accepts the item.
        if (!value && !ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item))
        {
            return false;
        }
        return true;
    }

    /**
     * The session is paused and the list position saved on every pause, not only when the activity
     * finishes.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        // Runs after the default pause handling, while the list view still holds its children.
        saveListPosition();
        // Ends the retained-configuration window that onRetainNonConfigurationInstance opened.
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the title and five optional rows from the trackInfo fields. For dialog
     * 3 it starts a loader chosen by item type: live streams through DownloadTask2, assets through
     * AssetLoadTask on an asset descriptor, and other items through FileTask on the URI. The
     * running task goes into currentTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        TextView tv = null;
        AudioItem item = null;
        switch (id)
        {
            case 2:
                // Only fills the view while showingTrackInfo is set and the view was inflated in
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // A missing title still shows a line, with the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        { 
                            tv.setText(trackInfoTitle); 
                        }
                        else
                        { 
                            tv.setText(getString(R.string.track_has_no_title)); 
                        }
                    }
                    // Each optional row has a heading, a divider line and a text view, all shown
                    // or hidden together by whether the value is non-empty.
                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingLayout != null)
                        {
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingLayout != null)
                        {
                            artistHeadingLayout.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingLayout != null)
                        {
                            albumHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingLayout != null)
                        {
                            albumHeadingLayout.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingLayout != null)
                        {
                            yearHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingLayout != null)
                        {
                            yearHeadingLayout.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingLayout != null)
                        {
                            shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingLayout != null)
                        {
                            shoutcastHeadingLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingLayout != null)
                        {
                            descriptionHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height and scrollTo can reach trackInfoScrollY.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                sv.post(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                    
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingLayout != null)
                        {
                            descriptionHeadingLayout.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A null item, for example after the progress dialog was cancelled, posts an error
                // toast instead of starting a load.
                if ((item = trackInfoItem) != null)
                {
                    // Streams and local files are read differently
                    if (item.getType().isLiveStream())
                    {
                        trackInfoItem = item;
                        // Stream metadata is read from the stream URI, and StreamInfoCallback4
                        // receives the result.
                        DownloadTask2 doDownload = new DownloadTask2(new StreamInfoCallback4(this, item));
                        currentTask = doDownload;
                        doDownload.execute(item.getUri());
                    }
                    else
                    {
                        trackInfoItem = item;
                        // The asset and file loaders share one AltMetadataDialogCallback for the
                        // item.
                        AltMetadataDialogCallback onDoneRunnable = new AltMetadataDialogCallback(this, item);
                        // Assets are opened from the APK through AssetManager.openFd; other items
                        // are read by path.
                        if (item.isAsset())
                        {
                            AssetLoadTask task = new AssetLoadTask(onDoneRunnable);
                            currentTask = task;
                            try
                            {
                                String rawFile = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                // The folder is prefixed when non-empty. Example: folder audio and
                                // URI a.mp3 give audio/a.mp3, while a null or empty folder opens
                                // a.mp3 as is.
                                String fname = (folder != null && !"".equals(folder))
                                        ? folder + "/" + rawFile : rawFile;
                                task.execute(getAssets().openFd(fname));
                            }
                            catch (IOException e)
                            {
                                // File not found
                                e.printStackTrace();
                                // A failed open clears the task and the item, then posts
                                // AltShowTrackInfoTask for the item so the flow continues without
                                // metadata.
                                currentTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new AltShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileTask task = new FileTask(onDoneRunnable);
                            currentTask = task;
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else
                {
                    // The toast is posted rather than shown at once, so it runs after dialog
                    // preparation finishes.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new AltTrackInfoErrorToast(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
     * SAVED status reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityTracker.restartSession();
            PlaylistStatus loadResult = 
                Radio56366_PlaylistManager.getStatus(this);
            if (loadResult == PlaylistStatus.EXPANDED)
            { 
                expandPlaylist(); 
            } 
            else if (loadResult == PlaylistStatus.SAVED)
            { 
                loadSavedPlaylist(86400000L); 
            }
        }
    }

    /**
     * Keeps the list state until onResume, when the adapter may be set, and applies it there.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null)
        {
            // Applied once and cleared, so later resumes keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Marks the instance as being kept across a configuration change before the default handling
     * runs.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores the list state, the pending and shown track info, the track info text, the refresh
     * flags, expandability and the status text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // The list state also goes into listState, which onResume would reapply.
        listState = getListView().onSaveInstanceState(); 
        outState.putParcelable("listState", listState); 
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is written by nothing here.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshInProgress is stored under StartProgressWhenActionReady, so a progress request
        // made before the menu existed carries over.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service if no bind is active or pending, registers the three receivers, and
     * refreshes the playback controls. If the service is not connected yet, the connection
     * callback refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);
        // The player type is read again here so preference changes take effect on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action intent with PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, Radio56366.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the audio service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED"); 
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED"); 
            filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR"); 
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            audioServiceReceiver = new AudioServiceReceiver(this); 
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR"); 
            filter.addCategory(Intent.CATEGORY_DEFAULT); 
            ringtoneReceiver = new SetRingtoneReceiver(this); 
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                    .addAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                    .addAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver,
                        filter);
            }
        }
        // Updates the visible controls at once from any service already connected.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels loadTask, unbinds the
     * service, unregisters all three receivers, drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are persisted; a fixed one is rebuilt from resources in
        // onCreate.
        if (playlistExpandable)
        {
            if (!Radio56366_PlaylistManager.isSaving(this)) 
            { 
                savePlaylist(); 
            } 
        }
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds even when the bind is only pending, since bindService already registered the
        // connection.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Dropping cached views makes the next lookups find them afresh after a restart.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any pending progress request, so a later start does not show a
        // stale spinner.
        hideRefreshProgress();
        ActivityTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService as = audioService;
    }

    /**
     * Sends the current playlist, which may still be null, to the manager to write to the JSON
     * file; the PLAYLIST_SAVED reply is received but needs no UI change.
     */
    final void savePlaylist() 
    {
        Intent saveIntent = new Intent("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.SAVE", null, this, Radio56366_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56366_playlist.json");
        saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }

    /**
     * Updates the time, title and play or pause buttons only while the service is on this
     * playlist. It starts the one-second ticker while playing, and without a current track it only
     * resets the time to 0:00.
     */
    final void refreshPlaybackUi() 
    {
        if (audioService != null)
        {
            if (isServiceOnPlaylist())
            { 
                // Without a current track only the time is reset; the buttons keep their state.
                if (!audioService.hasCurrentTrack())
                {
                    setTimeText("0:00");
                }
                else
                { 
                    // The title is set from the service only when the cached view was dropped, for
                    // example by playTrack or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = -1;
                    // A position of -1 means none is known and shows 0:00, as in timeUpdater.
                    if ((p = audioService.getPosition()) != -1)
                    { 
                        setTimeText(TimeFormatter.format(p)); 
                    } 
                    else
                    { 
                        setTimeText("0:00"); 
                    } 
                    if (audioService.isPlaying())
                    { 
                        if (timeText != null)
                        { 
                            timeText.postDelayed(timeUpdater, 1000); 
                        } 
                    } 
                } 
                // Uses the service's playing flag, which updatePlayPauseButtons again limits to
                // this playlist.
                updatePlayPauseButtons(audioService.isPlaying()); 
            } 
        } 
    }

    /**
     * Builds a text/plain share intent. It prefers the service's now-playing text plus a shareable
     * URI, then the playlist's current item through describeTrack, then listening_to with the
     * activity title, so the text is never empty.
     */
    private Intent buildShareIntent()
    {
        String itemDesc = "";
        // The service branch is taken whenever the service has a current track, even one from
        // another playlist.
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String nowPlaying = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing and leaves the text empty for the
            // fallbacks.
            if (nowPlaying != null && nowPlaying.length() > 0 
                    && !nowPlaying.equals(getString(R.string.no_track)))
            {
                itemDesc = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.hasShareableUri())
                {
                    if (itemDesc.length() > 0)
                    {
                        itemDesc += " ";
                    }
                    itemDesc += item.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Used only when the playlist has a current index; describeTrack returns an empty
            // string for a null item.
            itemDesc = describeTrack(playlist.getCurrentItem());
        }
        // Reached when neither source gave text, giving for example listening_to with the activity
        // title.
        if (itemDesc.length() == 0)
        {
            itemDesc = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
        return shareIntent;
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise it records the request for
     * onCreateOptionsMenu. The flag is cleared once the spinner is actually shown.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        { 
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress); 
            refreshInProgress = false; 
        } 
        else
        { 
            refreshInProgress = true; 
        } 
    }

    /**
     * Removes the spinner if the menu item exists and always drops any deferred request.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        { 
            refreshMenuItem.setActionView(null); 
        } 
        refreshInProgress = false; 
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio56366 radio;
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Radio56366 r = radio;
        }
    }

    /**
     * Holds a strong reference to the activity for the time between registration in onStart and
     * removal in onStop. Every action is dropped unless the service is on the activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Radio56366 radio;
        
        public AudioServiceReceiver(Radio56366 radio)
        {
            super(); 
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback leave this screen unchanged.
            if (radio.isServiceOnPlaylist())
            {
                if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
                {
                    // valueOf throws for a missing or unknown STATE name, so this action must
                    // always carry a valid state.
                    PlaybackState ps = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
                    switch (ps)
                    {
                    case Playing:
                        // Reset time text and refresh position
                        radio.refreshPlaybackUi();
                        // Playing refreshes the controls and time ticker, shows pause, stops the
                        // progress controller and shows the time text again.
                        radio.updatePlayPauseButtons(true);
                        if (radio.progressIndicator != null && radio.timeText != null)
                        {
                            radio.progressIndicator.stop();
                            radio.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the progress controller, whose runnable hides
                    // the time text.
                    case Paused:
                        radio.updatePlayPauseButtons(false);
                        if (radio.progressIndicator != null)
                        {
                            radio.progressIndicator.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero, shows play, shows the time
                    // text and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (radio.seekBar == null)
                        {
                            // The seek bar is looked up here on first need; POSITION_CHANGED uses
                            // it only after this has found it.
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        
                        // Reset time text
                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);
                        if (radio.progressIndicator != null && radio.timeText != null)
                        {
                            radio.progressIndicator.stop();
                            radio.timeText.setVisibility(View.VISIBLE);
                        }
                        // If track title panel is showing anything other
                        // than "No track", clear it.
                        if (radio.statusText != null
                                && !radio.statusText.equals(
                                        radio.getString(R.string.no_track)))
                        {
                            radio.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button and resets the seek
                    // bar and time, so the controls already reflect the track being loaded.
                    case Preparing:
                        if (radio.audioService != null)
                        {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        if (radio.progressIndicator != null && radio.timeText != null)
                        {
                            radio.progressIndicator.stop();
                            radio.timeText.setVisibility(View.VISIBLE);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        // Reset time text
                        radio.setTimeText("0:00");
                    default:
                        break;
                    }
                    // Every state change redraws the list so row icons follow the playing track.
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null)
                    {
                        // Update icons in list
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Which delivery method we use depends
                    // on whether we have a seek bar
                    if (radio.seekBar != null)
                    {
                        // Show new position in seek bar and time text
                        int newPos = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0); 
                        // With a seek bar, the position moves both the bar and the label;
                        // SEEK_POSITION defaults to 0 when absent.
                        radio.seekBar.setProgress(newPos);
                        radio.setTimeText(TimeFormatter.format(newPos));
                    }
                    else 
                    {
                        // Show new position in time text only
                        int p = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                        radio.setTimeText(TimeFormatter.format(p));
                    }   
                }
                else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                { 
                    // Update track title text
                    String trackTitle = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked when the
                    // service is Stopped and the title shows something other than no_track.
                    // Example: a late title arriving after stop leaves an empty title.
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = radio.getString(R.string.no_track);
                    }
                    else
                    {
                        // If there is no track playing and the
                        // track title panel is showing anything other
                        // than "No track", clear it.
                        if (radio.audioService != null )
                        {
                            // Reads the live service state rather than the broadcast, since this
                            // action carries no state extra.
                            PlaybackState ps = radio.audioService.getState();
                            if (ps == PlaybackState.Stopped)
                            {
                                if (radio.statusText != null
                                        && !radio.statusText.equals(
                                                radio.getString(R.string.no_track)))
                                {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                    radio.setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the title; a missing message leaves the
                    // title as it was.
                    String extra = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
                    if (extra != null)
                    {
                        radio.setTrackTitle(extra);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the delivered playlist and
     * push it to the service, NOT_LOADED starts an expansion, and EXPANDED and an ERROR_EXPANDING
     * status hide refresh progress.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Radio56366 radio;
        
        public PlaylistManagerReceiver(Radio56366 radio)
        {
            super();
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every branch acts on a delivered playlist only when the PLAYLIST extra is present.
            if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If service doesn't have a playlist or already has this playlist,
                // then it's ready to start playing this playlist
                boolean servicePlaylistOK = radio.audioService != null
                        && (radio.audioService.getPlaylist() == null
                                || radio.audioService.getPlaylist().matches(radio.playlist));
                // servicePlaylistOK was computed before the playlist is replaced, so it tells
                // whether the service was free or on the old playlist. The mode on the next line
                // is likewise read from the old playlist, carrying it over to the new one.
                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
                PlaylistMode playlistMode = radio.getPlaylistMode();
                Playlist newPlaylist = intent 
                        .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                // Without a PLAYLIST extra nothing changes and the current playlist stays.
                if (newPlaylist != null)
                {
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);
                    // Syncing before binding the adapter lets the list show the service's current
                    // track and state on first draw.
                    radio.syncPlaylistWithService(radio.playlist);
                    radio.refreshListAdapter(radio.getListView());
                    // Save the loaded playlist
                    radio.savePlaylist();
                    // A service that was free or on the old playlist gets the new playlist even
                    // when syncPlaylistWithService returned early.
                    if (servicePlaylistOK)
                    {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                       
                    }
                    // Refresh playback user interface
                    radio.refreshPlaybackUi();
                    if (radio.audioService != null)
                    {
                        if (radio.isServiceOnPlaylist())
                        {
                            PlaybackState ps = radio.audioService.getState();
                            // A paused service on this playlist starts the progress controller, as
                            // the Paused broadcast would.
                            if (ps == PlaybackState.Paused)
                            {
                                if (radio.progressIndicator != null)
                                {
                                    radio.progressIndicator.start();
                                }
                            }
                        }
                    }
                }
                
            }
            else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If there is no saved playlist, expand the playlist
                radio.expandPlaylist();
            }
            else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If service doesn't have a playlist or already has this playlist,
                // then it's ready to start playing this playlist
                boolean servicePlaylistOK = radio.audioService != null
                        && (radio.audioService.getPlaylist() == null 
                                || radio.audioService.getPlaylist().matches(radio.playlist));
                RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
                PlaylistMode playlistMode = radio.getPlaylistMode();
                // Load expanded playlist if there is one
                Playlist newPlaylist = intent 
                        .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null)
                {
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);
                    radio.syncPlaylistWithService(radio.playlist);
                    radio.refreshListAdapter(radio.getListView());
                    if (servicePlaylistOK)
                    {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                    }
                }
                // Progress is hidden after any EXPANDED broadcast, whether or not it carried a
                // playlist.
                radio.hideRefreshProgress();
            }
            else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    // valueOf throws for an unknown STATUS name; only ERROR_EXPANDING changes the
                    // UI, by hiding the refresh spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(extra);
                    switch (ps)
                    {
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

    /**
     * Receives the ringtone service's success and error broadcasts, registered and unregistered
     * with the activity like the other receivers.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver
    {
        final Radio56366 radio;
        
        public SetRingtoneReceiver(Radio56366 radio)
        {
            super(); 
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions are matched, and neither branch changes the activity's state or shows
            // anything.
            String action = intent.getAction();
            if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

}
