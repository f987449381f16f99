package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56357_PlaylistManager extends IntentService {

    private static final String SHARED_PREFS_FILE = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager";
    private static final String PROP_STATUS = "STATUS";

    // Actions this service handles...
    public static final String ACTION_LOAD    = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE    = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND  = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL  = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.CANCEL";

    // Parameters for LOAD, SAVE and EXPAND actions...
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    // This is how long we consider a saved Playlist to be "fresh"...
    public static final String PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 x 60 x 60 x 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;    // 24 hours

    // Additional EXPAND action parameters...
    public static final String EXTRA_DATA_FILES_RES_ID        = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DATA_TITLES_RES_ID       = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DATA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_DATA_TRACK_TYPES_RES_ID  = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_EXPANDING_REQUESTED      = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Intent actions this service may initiate...
    public static final String BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Extras returned with the broadcasts...
    public static final String EXTRA_STATUS        = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;

    // Read the status saved in the shared preferences...
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PROP_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = (PlaylistStatus.valueOf(sharedPrefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name())));
        }
        return (status);
    }

    // Read the status saved in the shared preferences...
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving also counts it as saving, since an expansion
        // may end in a save.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return (loading);
    }

    // Read the status saved in the shared preferences...
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Read the status saved in the shared preferences...
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return (saving);
    }

    /**
     * The status is kept in memory for broadcasts and committed synchronously to shared
     * preferences. This lets the static readers in other components see it before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PROP_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    public Radio56357_PlaylistManager() {
        super("Radio56357_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The service is about to be destroyed.  Cancel any serializer or builder that is still
        // working rather than allowing the processing to complete in the background, unless a
        // save is in progress.
        if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
            serializer.cancelState = CancelState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Called on a worker thread

        // Gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            // Determine what action the Intent sender wanted
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                long playlistMaxAgeMillisecs = workIntent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    // Cannot request a load without specifying the required file name...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadSavedPlaylist(filename, playlistMaxAgeMillisecs);
                    // The builder may be left over from an earlier EXPAND handled by this
                    // instance, so its cancelled state also counts here.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Provide feedback that the load has been cancelled...
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Provide feedback to any listeners...
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Provide feedback to any listeners that the playlist file was not
                        // loaded (not found, stale or unreadable)...
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName = null;
                boolean saveExpandedPlaylist = false;
                Playlist expandedPlaylist = null;
                // Get the Playlist to be expanded
                Playlist playlistToBeExpanded = workIntent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = null;
                if (playlistToBeExpanded == null) {
                    // You need a Playlist definition on which to do the expansions!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlistToBeExpanded.getId();
                    // Get ID's of resources containing data required to expand the Playlist
                    int dataFilesResId = workIntent.getIntExtra(EXTRA_DATA_FILES_RES_ID, 0);
                    int dataTitlesResId = workIntent.getIntExtra(EXTRA_DATA_TITLES_RES_ID, 0);
                    int dataDescriptionsResId = workIntent.getIntExtra(EXTRA_DATA_DESCRIPTIONS_RES_ID, 0);
                    int dataTrackTypesResId = workIntent.getIntExtra(EXTRA_DATA_TRACK_TYPES_RES_ID, 0);
                    fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here. A null file name still sets the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && workIntent.getBooleanExtra(EXTRA_EXPANDING_REQUESTED, false)) {
                        // Caller requests that we save the expanded playlist.
                        saveExpandedPlaylist = true;
                    }
                    // Check whether the work has been cancelled.
                    if (cancelled) {
                        // Cancelled - nothing more to do.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.getId());
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Preliminaries have been completed - now do the actual playlist creation
                            builder = new PlaylistBuilder(playlistToBeExpanded.getId(), playlistToBeExpanded.getActivityClassName());
                            if (builder != null) {
                                String[] dataFiles = resources.getStringArray(dataFilesResId);
                                String[] dataTitles = resources.getStringArray(dataTitlesResId);
                                String[] dataDescriptions = resources.getStringArray(dataDescriptionsResId);
                                String[] dataTrackTypes = resources.getStringArray(dataTrackTypesResId);
                                expandedPlaylist = builder.setTitle(playlistToBeExpanded.getTitle())
                                        .setPlaylistMode(playlistToBeExpanded.getPlaylistMode())
                                        .setDescription(playlistToBeExpanded.getDescription())
                                        .setExtras(playlistToBeExpanded.getExtras())
                                        .addTracks(dataFiles, dataTitles, dataDescriptions, dataTrackTypes)
                                        .build();
                            }
                        }
                    }
                    if (builder != null && builder.isCancelled()) {
                        // Provide feedback that the expansion has been cancelled...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Listeners receive the expanded playlist before any save starts. A save
                        // failure therefore arrives as a separate ERROR broadcast after the
                        // EXPANDED one.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Provide feedback to any listeners...
                        broadcastExpanded(expandedPlaylist);
                        // Was saving requested using the playlist's file name?
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Nothing was expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null playlist or an empty file name leads to ERROR_SAVING inside
                // savePlaylist rather than to an exception.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = workIntent.getParcelableExtra(EXTRA_PLAYLIST);
                savePlaylist(playlist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do in here...
            }
        }
    }

    private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
        long ageMillisecs;
        long now;
        Playlist playlist = null;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is taken before reading the header, so the age is measured from the
                // start of the load.
                now = System.currentTimeMillis();
                serializer.load(Radio56357_PlaylistManager.this, filename);
                // If the header read is cancelled or fails without throwing, the playlist stays
                // null and the status stays LOADING.
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    ageMillisecs = now - serializer.timestamp;
                    // A max age of 0 or less turns off the staleness check. A timestamp in the
                    // future gives a negative age and is treated as stale. With the default of
                    // 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000 ms and
                    // is rejected.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        // Playlist deemed stale, rejected
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.readPlaylist(Radio56357_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if (playlistToBeSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The status becomes SAVING before the serializer is replaced, so onDestroy will not
            // cancel this write. It is already SAVING when the request came from ACTION_SAVE, but
            // not when it comes from EXPAND.
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlistToBeSaved);
            if (serializer != null) {
                try {
                    serializer.save(Radio56357_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        // Nothing is sent for a null playlist. The load path only calls this with a non-null one.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);  // Return the created description of the track list
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);  // Return the created description of the track list
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        // Prepare an Intent to let any listeners know the playlist has been saved...
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Prepare an Intent to let any listeners know the error that has occurred...
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation apart from an error, since both use
        // this one action. The file name and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // This runs on the main thread as soon as the request arrives, before earlier queued work
        // finishes. Cancel can therefore flag the serializer and builder while onHandleIntent is
        // still using them. The CANCEL intent is still passed to super, so it is queued and later
        // reaches onHandleIntent as a no-op.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never cleared. Every later LOAD or EXPAND handled by this service
                // instance reports itself as cancelled.
                cancelled = true;
                if (serializer != null) {
                    serializer.cancelState = CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        return (super.onStartCommand(workIntent, flags, startId));
    }

}
