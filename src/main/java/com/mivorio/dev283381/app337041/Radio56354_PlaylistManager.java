/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying a filename, a playlist or a playlist
 * ID. Every status change is held in a volatile field and also written to private shared
 * preferences, so the static query methods can read progress from another component without
 * binding to the service. Cancel requests take effect in onStartCommand on the main thread, where
 * they flag the service, the current serializer and the current builder, and the worker checks
 * those flags after loading or expanding. An expand request can go on to save its result when
 * asked.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and broadcasts the results.
 */
public class Radio56354_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel request in onStartCommand and never reset, so it stays set for the rest
     * of this instance's life; the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast methods copy this value's name into EXTRA_STATUS, so setStatus must run before
     * each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced with a new instance by each load and each save; cancel and onDestroy act on
     * whichever instance is current.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Created per expand request and left in place afterwards, so a later cancel or onDestroy may
     * reach a builder from a finished request.
     */
    private volatile PlaylistBuilder builder;


    /**
     * The name given to super names the worker thread.
     */
    public Radio56354_PlaylistManager() {
        super("Radio56354_PlaylistManager");
    }

    /**
     * Runs on the worker thread for each queued intent in arrival order; the load, expand and save
     * branches each set a status before broadcasting a result, while the cancel branch does
     * nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            String text = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Max age defaults to one day when the extra is absent; zero or a negative value
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename goes straight to ERROR_LOADING without touching any
                // file.
                if (filename != null && !"".equals(filename)) // initiate loading
                {
                    text = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;

                    // Start loading in the background as part of this Service
                    playlist = loadSavedPlaylist(filename, maxAgeMillis);

                    // Handle loading results
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) // if loading cancelled in outside thread...
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // ...cancelled...
                    }
                    else // if loading not interrupted by a cancel request...
                    {
                        // A null result means loadSavedPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, or left LOADING if the serializer failed, and
                        // broadcastNotLoaded forwards that status.
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename); // ...return loaded playlist.
                        }
                        else {
                            broadcastNotLoaded(filename); // ...return failure result.
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a base playlist the error broadcast carries neither filename nor ID.
                final Playlist basePlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (basePlaylist != null) {
                    // Holds the base playlist's ID for the error broadcasts below.
                    String retVal = basePlaylist.getId();

                    // Each ID defaults to 0 when absent, so callers should pass all four
                    // string-array resource IDs; getStringArray throws Resources.NotFoundException
                    // for an ID that does not exist.
                    final int filesXmlResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesXmlResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsXmlResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesXmlResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    text = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    Playlist resultPlaylist = null;

                    // Start expanding playlist in the background (i.e. as part of this Service).
                    if (cancelled) // if expanding cancelled in outside thread...
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId()); // ...indicate failure.
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before tracks are added, so a cancel from
                            // onStartCommand can reach the builder while it works.
                            builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getActivityClassName());

                            if (builder != null) {
                                final String[] files = res.getStringArray(filesXmlResId);
                                final String[] titles = res.getStringArray(titlesXmlResId);
                                final String[] descriptions = res.getStringArray(descriptionsXmlResId);
                                final String[] types = res.getStringArray(typesXmlResId);
                                // The builder starts from the base ID and activity class name,
                                // copies title, image, description and extras, then adds the
                                // tracks from the four arrays.
                                resultPlaylist = builder.setTitle(basePlaylist.getTitle()).
                                        setImage(basePlaylist.getImage()).
                                        setDescription(basePlaylist.getDescription()).
                                        setExtras(basePlaylist.getExtras()).
                                        addTracks(files, titles, descriptions, types).build();
                                text = "playlist ID = " + basePlaylist.getId() + ", activityClassName = " + basePlaylist.getActivityClassName();
                                text = "mPlaylistBuilder ID = " + builder.getId();
                                text = "expandedPlaylist ID = " + resultPlaylist.getId() + ", activityClassName = " + basePlaylist.getActivityClassName();
                            }
                        }
                    }

                    // Handle expanding results
                    if ((builder != null) && builder.isCancelled()) // if expanding interrupted in another thread...
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, retVal); // ...indicate failure.
                    }
                    else // if expanding not interrupted by a cancel request...
                    {
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(resultPlaylist); // ...return expanded playlist.
                            // Saving runs after the EXPANDED broadcast, so receivers get the
                            // expanded playlist before any SAVED or ERROR broadcast, and
                            // savePlaylist then replaces the status.
                            if (saveAfterExpand) {
                                savePlaylist(resultPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, retVal);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid; a null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is what lets a
     * cancel reach work already running on the worker thread. The cancel intent is still passed to
     * super, so it is also queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            final String text = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // The serializer's cancel state is written directly rather than through a method.
                if (serializer != null)
                    serializer.cancelState = CancelState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping the service leads to onDestroy, which also cancels a serializer or
                // builder that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads the file through a new serializer and judges its age from the serializer's timestamp.
     * Only the fresh path returns a playlist; cancelled, failed, stale, missing and unreadable
     * files all return null, with STALE, NOT_FOUND or ERROR_LOADING set for the last three.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis)
    {
        String text = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;

        Playlist retVal = null;
        text = "Checking for playlist: " + filename;

        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the playlist's age.
                final long now = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!serializer.isCancelled() && !serializer.hasFailed())
                {
                    text = "mPlaylistSerializer ID = " + serializer.id;

                    // With a max age of 86400000 (one day), a timestamp 90000000 ms before now
                    // gives age 90000000, which is over the limit and stale; a timestamp 1000 ms
                    // ahead gives age -1000, also stale.
                    final long age = now - serializer.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        text = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes.
                        retVal = serializer.readPlaylist(this);
                        text = "playlist ID = " + retVal.getId();
                        text = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }


    /**
     * Writes the playlist with a serializer built from it, then sets SAVED and broadcasts
     * BROADCAST_SAVED. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        String text = "savePlaylist(), filename: " + filename;

        if (playlist != null) {
            text = "playlist: " + playlist;

            if (filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                text = "Saving playlist to: \"" + filename + "\"";

                // Keeping the serializer in the field lets onDestroy see the save, which it leaves
                // running while the status is SAVING.
                serializer = new PlaylistSerializer(playlist);
                text = "playlist ID = " + playlist.getId();
                text = "mPlaylistSerializer ID = " + serializer.id;

                if (serializer == null) {
                    return;
                }

                try {
                    serializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    text = "broadcastSaved(), status: " + status;

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here skips the error path at the end.
                    return;
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the enum's name under PREFS_STATUS; commit, unlike apply,
     * blocks the worker thread until the write is done.
     */
    private void setStatus(PlaylistStatus pStatus)
    {
        this.status = pStatus;
        final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, pStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException. The stored value outlives the service, so this
     * reports the last status written, even from an earlier run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        if (sharedPref != null) {
            if (sharedPref.contains(PREFS_STATUS)) {
                retVal = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
                String text = "got Status from prefs: " + retVal;
            }
        }

        return retVal;
    }

    /**
     * The playlist travels as a Parcelable extra; a null playlist sends nothing.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        final String text = "broadcastLoaded(), status: " + status;

        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }


    /**
     * Carries both the playlist and its ID, so receivers can match the result to their request.
     */
    private void broadcastExpanded(Playlist playlist) {
        final String text = "broadcastExpanded(), status: " + status;

        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }


    /**
     * Includes the status name, so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        String text = "broadcastNotLoaded(), status: " + status;

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }


    /**
     * The status is always present, while filename and playlist ID are added only when non-null,
     * so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        String text = "broadcastError(), status: " + status;

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, including after a cancel's stopSelf; it marks a pending or
     * running serializer cancelled and cancels a pending or running builder.
     */
    @Override
    public void onDestroy() {
        // Saving to the local file system is always allowed to finish.
        if (status != PlaylistStatus.SAVING && (serializer != null) && (serializer.isPending() || serializer.isRunning())) { // ...cancel serialization thread.
            serializer.cancelState = CancelState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reports true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Log tag used when a playlist file is not found.
     */
    private static final String TAG = "PlaylistManager";

    /**
     * Preferences file shared by setStatus and readStatus; renaming it would lose the stored
     * status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Incoming actions; CANCEL takes effect in onStartCommand, the others in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";

    /**
     * Extras read only by the load and expand branches of onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
