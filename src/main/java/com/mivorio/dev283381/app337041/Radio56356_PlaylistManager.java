/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * queued intent at a time and reporting each outcome by broadcast. onHandleIntent dispatches on
 * the action. LOAD reads a file through a PlaylistSerializer and checks its age. EXPAND fills a
 * playlist with tracks from four string-array resources through a PlaylistBuilder and may then
 * save it. SAVE writes through a serializer. Each status change is kept both in mStatus and in
 * private SharedPreferences, so static helpers can read the latest status from other components,
 * while CANCEL is caught in onStartCommand on the main thread and flags the current serializer or
 * builder.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56356_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so volatile makes the change visible. Nothing here clears it once it is set.
     */
    private volatile boolean mCancelled;
    /**
     * Last value passed to setStatus. onDestroy reads it to leave a serializer alone while a save
     * is in progress.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this with a new instance. onStartCommand and onDestroy reach the
     * current one through this field to cancel it.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Only the EXPAND action assigns this, so it stays null until the first expansion.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * The name given to the superclass is used for the worker thread that runs onHandleIntent.
     */
    public Radio56356_PlaylistManager() {
        super("Radio56356_PlaylistManager");
    }

    /**
     * Returns a playlist only if the serializer neither cancelled nor failed and the saved
     * timestamp is within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. On cancel or failure the status is left unchanged, so it stays LOADING. A
     * maxAgeMillis of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final String methodName = "loadSavedPlaylist: ";
        Playlist playlist = null;

        String logMessage = methodName + "\"" + filename + "\", " + maxAgeMillis;

        logMessage = "Checking for playlist: " + filename;

        mPlaylistSerializer = new PlaylistSerializer();

        if (mPlaylistSerializer != null) {
            try {
                // Taken before the load, so the age is measured from when loading began, not from
                // when it finished.
                long now = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);

                // Returns null without setting a status. The caller then reports a cancel as
                // CANCELLED_LOADING, or a failure as PLAYLIST_NOT_LOADED with status LOADING.
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    return playlist;
                }

                logMessage = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

                long age = now - mPlaylistSerializer.timestamp;

                // Example: with the 86400000 ms default, a timestamp 90000000 ms old gives an age
                // above the limit and is stale. A timestamp in the future gives a negative age,
                // which is also rejected.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    logMessage = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = mPlaylistSerializer.readPlaylist(this);

                    logMessage = "playlist ID = " + playlist.getId();

                    logMessage = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, under the same preferences name and key, and
     * returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

            String logMessage = "got Status from prefs: " + status;
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. A successful save ends in SAVED and a PLAYLIST_SAVED broadcast. An IOException
     * falls through to the same error path as invalid input.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        String logMessage = "savePlaylist(), filename: " + filename;
        logMessage = "playlist: " + playlist;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            logMessage = "Saving playlist to: \"" + filename + "\"";

            mPlaylistSerializer = new PlaylistSerializer(playlist);

            logMessage = "playlist ID = " + playlist.getId();

            logMessage = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) return;

            try {
                mPlaylistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name. commit writes synchronously, so a
     * getSavedStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries only the filename. Listeners learn success from the action itself.
     */
    private void broadcastSaved(String filename) {
        String logMessage = "broadcastSaved(), status: " + mStatus;

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from mStatus, so every caller sets the failure status before calling
     * this. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String name) {
        String logMessage = "broadcastError(), status: " + mStatus;

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", mStatus.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
        }
        if (name != null) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", name);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not mStatus, so they can be used from other
     * components. EXPANDING counts as busy for loading and saving, since an expansion may end in a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer is not cancelled while the status is SAVING, so an unfinished save can
        // complete. A running builder is cancelled regardless of status.
        if (mStatus != PlaylistStatus.SAVING)
        {
            if (mPlaylistSerializer != null)
            {
                if (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())
                {
                    mPlaylistSerializer.cancelState = CancelState.CANCELLED;
                }
            }
        }

        if (mPlaylistBuilder != null)
        {
            if (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())
            {
                mPlaylistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String logMessage = "onHandleIntent() - action: " + action;

            if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
                // With no extra, the default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                String logMessage2;

                // A missing or empty filename is rejected before any serializer is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                logMessage2 = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + mCancelled;

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel from the service flag, the serializer or the builder turns the result
                // into CANCELLED_LOADING, even if a playlist was read.
                if (!mCancelled && !(mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) && !(mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                    if (playlist != null) {
                        logMessage2 = "broadcastLoaded(), status: " + mStatus;

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
                            intent2.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        // The STATUS extra tells listeners why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the serializer reported
                        // failure.
                        logMessage2 = "broadcastNotLoaded(), status: " + mStatus;

                        Intent intent3 = new Intent();
                        intent3.setAction("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        intent3.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", mStatus.name());
                        intent3.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent3);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a parcelable playlist the expansion ends at once with ERROR_EXPANDING
                // and an error broadcast that carries no ids.
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                String playlistId;
                String filename;
                Resources resources;
                int stringArrayId_Files, stringArrayId_Titles, stringArrayId_Descriptions, stringArrayId_TrackTypes;

                if (playlist != null)
                {
                    playlistId = playlist.getId();
                    resources = getResources();

                    // Each resource id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four for getStringArray below.
                    stringArrayId_Files = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
                    stringArrayId_Titles = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    stringArrayId_Descriptions = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    stringArrayId_TrackTypes = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A null filename is not equal to "", so it still allows saving when the flag is
                // set. savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                String logMessage2 = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

                if (!mCancelled)
                {
                    if (playlist != null && resources != null) {
                        mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                        if (mPlaylistBuilder != null)
                        {
                            final String[] files = resources.getStringArray(stringArrayId_Files);
                            final String[] titles = resources.getStringArray(stringArrayId_Titles);
                            final String[] descriptions = resources.getStringArray(stringArrayId_Descriptions);
                            final String[] trackTypes = resources.getStringArray(stringArrayId_TrackTypes);

                            // The id and activity class name go in through the constructor. Title,
                            // type, playback state and timestamp are copied from the source, and
                            // tracks come from the four arrays.
                            expandedPlaylist = mPlaylistBuilder.setTitle(playlist.getTitle()).setType(playlist.getType()).setPlaybackState(playlist.getPlaybackState()).setTimestamp(playlist.getTimestamp()).addTracks(files, titles, descriptions, trackTypes).build();

                            logMessage2 = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();

                            logMessage2 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();

                            logMessage2 = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // A builder cancel takes priority over any playlist it returned, and leads to
                // CANCELLED_EXPANDING.
                if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    logMessage2 = "broadcastExpanded(), status: " + mStatus;

                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                        intent2.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(intent2);
                    }

                    // Saving runs only after the expanded broadcast, so listeners see EXPANDED
                    // first. savePlaylist then moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again before it checks the playlist and filename.
                // Invalid input still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String logMessage = "onStartCommand() - action: " + action;

            if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.action.CANCEL".equals(action)) {
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancelState = CancelState.CANCELLED;
                }
                if (mPlaylistBuilder != null)
                {
                    mPlaylistBuilder.cancel();
                }

                // Stops the service, which leads to onDestroy. That cancels any running builder
                // again and any serializer unless the status is SAVING.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        }
        else
        {
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
