/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome with a broadcast. Clients send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents, which onHandleIntent dispatches. ACTION_CANCEL is acted on earlier, in
 * onStartCommand on the main thread, so it can flag the serializer or builder of the job already
 * running. Every status change goes both to a volatile field and to private shared preferences,
 * which lets the static helpers read the last status from any context. Loading rejects files older
 * than a given age, and expanding builds a full playlist from string-array resources and can then
 * save it.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio56349_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
     * nothing in this class clears it again for the life of this service instance.
     */
    private volatile boolean mCancelled;
    /**
     * The serializer of the current load or save. Each request replaces it, and volatile lets
     * onStartCommand and onDestroy on the main thread see the latest one.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * The builder of the current expand, replaced per request and cancelled from the main thread
     * the same way as the serializer.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    protected static final String TAG = "PlaylistManager";
    // INTENT extra
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    /**
     * This and the next three extras are string-array resource IDs, read with a default of 0 and
     * passed to the builder's addTracks as four parallel arrays.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long in milliseconds that defaults to one day when absent; a value of zero or less accepts
     * a saved file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the expand intent's filename is not the empty string; a null filename
     * passes that check and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // INTENT broadcasts send and recv'd
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS with the status name explaining why nothing was loaded, plus
     * EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and, when the caller knows them, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.ERROR";
    // INTENT action's sent to PlaylistManager (this)
    public static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.CANCEL";

    /**
     * The key and preferences file under which setStatus stores the status name and getStatus
     * reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String SHARED_PREFS_STATUS = "com.mivorio.dev283381.app337041.Radio56349.PlaylistManager";


    /**
     * Mirrors the last value passed to setStatus; broadcasts read their EXTRA_STATUS from this
     * field.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public Radio56349_PlaylistManager() {
        super("Radio56349_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A running save is left to finish, while a running load is cancelled through its
        // cancelState flag.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistSerializer != null && mPlaylistSerializer.isRunning())
            mPlaylistSerializer.cancelState = CancelState.CANCELLED;
        if (mPlaylistBuilder != null && mPlaylistBuilder.isRunning())
            mPlaylistBuilder.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.v(TAG, "onStartCommand() - action: " + action);
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancelState = CancelState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                // Cancellation also stops the service, which triggers onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }

        // Every intent, including ACTION_CANCEL, is still queued here; the cancel one later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * IntentService onHandleIntent in background thread.
     * @param intent
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        // Runs requests one at a time on the worker thread; each branch sets an in-progress status
        // first and ends with exactly one result broadcast, apart from a successful expand, which
        // may also trigger a save.
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.v(TAG, "onHandleIntent() - action: " + action);
            if (ACTION_LOAD.equals(action)) {
                // Loading Playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading altogether and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = null;
                    if (BuildConfig.DEBUG) Log.v(TAG, "handleLoading: \"" + filename + "\", " + maxMillisecs + ", mCancelled: " + mCancelled);
                    loadedPlaylist = loadSavedPlaylist(filename, maxMillisecs);
                    // Cancellation is checked after loading and overrides any result. The builder
                    // is checked too, which covers one left cancelled by an earlier expand in the
                    // same service instance.
                    if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // The status stays at FRESH, as set by loadSavedPlaylist.
                        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastLoaded(), status: " + mStatus);
                        if (loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // mStatus tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadSavedPlaylist, or still LOADING when the serializer reported failure
                        // without throwing.
                        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastNotLoaded(), status: " + mStatus);
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, mStatus.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding Playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist condensedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (condensedPlaylist != null) {
                    final String playlistID = condensedPlaylist.getId();
                    // A missing ID stays 0, and getStringArray is then called with 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackToksID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (BuildConfig.DEBUG) Log.v(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled);
                    Playlist expandedPlaylist = null;
                    // Checked before any builder is created, so a cancel that arrived earlier ends
                    // the request here with the condensed playlist's ID.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, condensedPlaylist.getId());
                        return;
                    } else if (condensedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Assigned to the field before building so that a cancel arriving
                            // during the build can reach it.
                            mPlaylistBuilder = new PlaylistBuilder(condensedPlaylist.getId(), condensedPlaylist.getActivityClassName());
                            if (mPlaylistBuilder != null) {
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descs = r.getStringArray(descsResID);
                                String[] types = r.getStringArray(trackToksID);

                                // The expanded playlist keeps the condensed one's base URL and
                                // image and takes its tracks from the four resource arrays.
                                expandedPlaylist = mPlaylistBuilder
                                        .setBaseUrl(condensedPlaylist.getBaseUrl())           // Url Base
                                        .setImage(condensedPlaylist.getImage())               // Art
                                        .addTracks(files, titles, descs, types)
                                        .build();
                                if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + condensedPlaylist.getId() + ", activityClassName = " + condensedPlaylist.getActivityClassName());
                                if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
                                if (BuildConfig.DEBUG) Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + condensedPlaylist.getActivityClassName());
                            }
                        }
                    }
                    // A cancel during the build wins over any playlist the builder returned.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist is broadcast first; the save afterwards moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastExpanded(), status: " + mStatus);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(i);
                        }
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No playlist extra was supplied, so there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving Playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sends the SAVED or ERROR broadcast itself; a null playlist or a
                // null or empty filename gives ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none was ever written. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_STATUS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            if (BuildConfig.DEBUG) Log.v(TAG, "got Status from prefs: " + status);
        }
        return status;
    }


    /**
     * Updates the field and the preferences together. commit writes synchronously, so a getStatus
     * call made right after returns the new value.
     */
    private void setStatus (PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_STATUS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns the saved playlist only if the file loads without cancellation or failure and its
     * timestamp is fresh enough; otherwise it returns null and leaves a status explaining why.
     */
    private Playlist loadSavedPlaylist (final String filename, final long maxMillisecs) {
        // Load Playlist if it is not older than maxMillisecs
        Playlist playlist = null;
        if (BuildConfig.DEBUG) Log.v(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxMillisecs);
        if (BuildConfig.DEBUG) Log.v(TAG, "Checking for playlist: " + filename);
        // Kept in the field rather than a local so that ACTION_CANCEL and onDestroy can flag this
        // load while it runs.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // Taken before the file is read, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                // Load PlaylistSerializer with file contents
                mPlaylistSerializer.load(this, filename);

                // Only proceed if PlaylistSerializer Loaded successfully
                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.hasFailed()) {
                    if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);

                    // A non-positive maxMillisecs accepts any age; a negative age means a timestamp in the future
                    final long age = now - mPlaylistSerializer.timestamp;
                    // With maxMillisecs 86,400,000 (one day), a file stamped 90,000,000 ms ago has
                    // age 90,000,000, which is over the limit, so it is STALE. A file stamped
                    // 1,000 ms in the future has age -1,000 and is also STALE. With maxMillisecs
                    // 0, both would load.
                    if (maxMillisecs > 0 && (age < 0 || age > maxMillisecs)) {
                        if (BuildConfig.DEBUG) Log.v(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + playlist.getId());
                        if (BuildConfig.DEBUG) Log.v(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // If File cannot be found - it's not a problem
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException; in the other order it would be unreachable and
                // would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // If IOException  - it might be a problem
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Writes the playlist with a fresh serializer and broadcasts SAVED, or sets ERROR_SAVING and
     * broadcasts an error if either input is missing or the write throws.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        if (BuildConfig.DEBUG) Log.v(TAG, "savePlaylist(), filename: " + filename);
        if (BuildConfig.DEBUG) Log.v(TAG, "playlist: " + playlist);
        boolean fileNotFoundException = false;
        // This boolean shares its name with the exception type; Java resolves type names and
        // variable names separately, so the catch clause below still refers to the class.
        boolean IOException = false;
        // Missing input is treated like an I/O failure and falls through to the error broadcast at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if (BuildConfig.DEBUG) Log.v(TAG, "Saving playlist to: \"" + filename + "\"");
            // Stored in the field so onStartCommand can flag it, although onDestroy leaves a save
            // running.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + playlist.getId());
            if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
            if (mPlaylistSerializer != null) {
                try {
                    // The status becomes SAVED and the broadcast is sent only if save returns
                    // without throwing.
                    mPlaylistSerializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    if (BuildConfig.DEBUG) Log.v(TAG, "broadcastSaved(), status: " + mStatus);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    fileNotFoundException = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    IOException = true;
                }
            }
        } else
            IOException = true;
        if (fileNotFoundException || IOException) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Takes EXTRA_STATUS from mStatus, so callers must set the status before calling this.
     */
    private void broadcastError (final String filename, final String playlistID) {
        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastError(), status: " + mStatus);
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(i);
    }


    /* Static Helper methods below */


    static boolean isLoadingOrExpanding (ContextWrapper context) {
        // Reads the persisted status rather than mStatus, so any component can ask without a
        // reference to the running service.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding (ContextWrapper context) {
        // EXPANDING is included because an expand can be followed by a save.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding (ContextWrapper context) {
        // Like the helpers above, this reflects only the last status written to preferences.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


}
