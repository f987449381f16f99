/*
 * Runs playlist jobs that arrive as intents, one at a time, on the IntentService worker thread.
 * LOAD reads a saved playlist and accepts it only if it is fresh enough. EXPAND builds a full
 * playlist from a compact one plus four string-array resources and can then save it. SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, and each outcome is reported by a broadcast. CANCEL is handled on the main thread
 * in onStartCommand, which flags the serializer and builder that the worker may be inside. The
 * static helpers let other components read the last stored status without binding.
 */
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio56361_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand, and its
     * queued copy is ignored by the worker.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.CANCEL";

    /**
     * Extra keys. EXTRA_FILENAME and EXTRA_PLAYLIST are read from request intents and also put
     * into broadcasts, while EXTRA_PLAYLIST_ID and EXTRA_STATUS are only written into broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
    /**
     * Indicates that, after the playlist has been expanded, it is to be saved
     * to the filename specified in the extra 'filename'.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast carries CATEGORY_DEFAULT. NOT_LOADED and ERROR also carry the status name,
     * so a receiver can tell STALE from NOT_FOUND, or a cancel from a failure.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key holding the last status name; setStatus writes them and getStatus
     * reads them.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * In-memory copy of the last status. It is what the broadcasts report and what onDestroy
     * checks from the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // We may have builder/playlist serializer objects so we can cancel a
    // function call _into_ them
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * Set on the main thread by CANCEL and read by the worker before and after the LOAD and EXPAND
     * steps.
     */
    private volatile boolean mCancelled;

    /**
     * The name passed to super labels the worker thread.
     */
    public Radio56361_PlaylistManager() {
        super("Radio56361_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, not the worker, so a CANCEL can reach the serializer and
        // builder while onHandleIntent is still inside them.
        if (intent != null) {
            final String action = intent.getAction();
            String msg;
            msg = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                // Set flag to cancel serializer and hope the next thing it
                // tries to do will stop it.
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancelState = CancelState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent by the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg;
            msg = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day is rejected; zero or a
                // negative value turns off the age check in loadSavedPlaylist.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    String loadmsg = "handleLoading: \"" + filename + "\", "
                            + maxAge + ", mCancelled: " + mCancelled;
                    Playlist p = loadSavedPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so a playlist that did load
                    // is still discarded when any of the three flags is set; the error broadcast
                    // then carries CANCELLED_LOADING.
                    if (mCancelled ||
                            (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
                            (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else {
                        // p is non-null only when loadSavedPlaylist set the status to FRESH.
                        if (p != null) {
                            String loadedmsg = "broadcastLoaded(), status: " + status;

                            if (p != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(EXTRA_PLAYLIST, p);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is whatever loadSavedPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING if the serializer
                            // reported a cancel or failure.
                            String msg2 = "broadcastNotLoaded(), status: "
                                    + status;
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is refused before any serializer is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist compactPlaylist;
                compactPlaylist =
                        (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (compactPlaylist != null) {
                    // A missing resource-id extra gives 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist fullPlaylist = null;
                    String msgx = "handleExpanding: \"" + filename
                            + "\", mCancelled: " + mCancelled;
                    // A CANCEL that arrived before this point ends the expansion before any
                    // builder is created.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.getId());
                        return;
                    } else {
                        if (compactPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The builder is stored in the field before build(), so
                                // onStartCommand and onDestroy can cancel it while it runs.
                                mPlaylistBuilder = new PlaylistBuilder(compactPlaylist.getId(),
                                        compactPlaylist.getActivityClassName());

                                if (mPlaylistBuilder != null) {
                                    final String[] files =
                                            res.getStringArray(filesResId);
                                    final String[] titles =
                                            res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    final String[] trackTypesByte =
                                            res.getStringArray(trackTypesResId);
                                    // Title, description, image and type are copied from the
                                    // compact playlist. The tracks come from the four resource
                                    // arrays, passed in the order files, titles, descriptions,
                                    // types.
                                    fullPlaylist =
                                            mPlaylistBuilder
                                                    .setTitle(compactPlaylist.getTitle())
                                                    .setDescription(compactPlaylist.getDescription())
                                                    .setImage(compactPlaylist.getImage())
                                                    .setType(compactPlaylist.getType())
                                                    .addTracks(files,
                                                            titles,
                                                            descriptions,
                                                            trackTypesByte)
                                                    .build();
                                    String msgima = "playlist ID = "
                                            + compactPlaylist.getId() + ", activityClassName = "
                                            + compactPlaylist.getActivityClassName();
                                    String msgim = "mPlaylistBuilder ID = "
                                            + mPlaylistBuilder.getId();

                                    String msgim2 = "expandedPlaylist ID = "
                                            + fullPlaylist.getId() + ", activityClassName = "
                                            + compactPlaylist.getActivityClassName();
                                }
                            }
                        }
                    }

                    // A cancelled builder takes priority, even when build() returned a playlist.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.getId());
                    } else if (fullPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        String expandedmsg = "broadcastExpanded(), status: "
                                + status;
                        if (fullPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PLAYLIST, fullPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get the full
                        // playlist first and then a SAVED or ERROR broadcast. The status moves
                        // from EXPANDED to SAVING and then to the save's result.
                        if (saveAfterExpanding) {
                            savePlaylist(fullPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compactPlaylist.getId());
                    }
                } else {
                    // With no compact playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist fullPlaylist =
                        intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks both values itself and broadcasts SAVED or ERROR in every
                // case.
                savePlaylist(fullPlaylist,
                        filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the stored playlist only if the serializer finished without a cancel or failure and
     * the playlist is fresh. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as LOADING after a cancel or failure.
     */
    private Playlist loadSavedPlaylist(final String filename,
                                       final long maxAge) {
        String msge;
        Playlist playlist = null;
        msge =
                "loadSavedPlaylist: \""
                        + filename
                        + "\", "
                        + maxAge;

        msge = "Checking for playlist: " + filename;

        // The serializer is published in the field before load(), so a CANCEL on the main thread
        // can set its cancelState while load() runs.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The current time is taken before load(), so the time spent loading does not
                // count toward the age.
                long dateLoaded = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);

                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    // Nothing was loaded.
                } else {
                    String msfd = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // If maxAge <= 0 then we will assume no expiration.
                    long age = dateLoaded - mPlaylistSerializer.timestamp;
                    // With the default maxAge of 86400000 and a timestamp 3600000 ms before
                    // dateLoaded, age is 3600000 and the playlist is FRESH. At 90000000 it is
                    // STALE. A timestamp later than dateLoaded gives a negative age, which is
                    // STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        String msga = "playlist ID = " + playlist.getId();

                        msge =
                                "Playlist deemed fresh, "
                                        + "age: " + age + "ms, "
                                        + "loaded: " + filename;

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        msge =
                                "Playlist deemed stale, "
                                        + "age: " + age
                                        + "ms, "
                                        + "rejected: " + filename;

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // becomes NOT_FOUND rather than ERROR_LOADING.
                msge = "File not found, VAVAVOOM: " + filename;
                Log.w("PlaylistManager", msge);

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new serializer. Every path ends in either a SAVED or an ERROR
     * broadcast, and the filename goes out with both.
     */
    private void savePlaylist(final Playlist playlist,
                                final String filename) {
        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;

        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            msg = "Saving playlist to: \"" + filename + "\"";

            // Replacing the field means onDestroy now sees this serializer; because the status is
            // SAVING, onDestroy leaves it to finish.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            String msgi = "playlist ID = " + playlist.getId();
            String msgim = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer != null) {
                try {
                    mPlaylistSerializer.save(this, filename);

                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename);
                }
            }
            return;
        }

        // Invalid playlist or filename.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename);
    }

    // Stores the status and persists it into the manager's shared preferences.
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                this.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(STATUS_PREFERENCE_KEY,
                        status.name());
                // commit() writes synchronously on the calling thread, so the stored value is
                // already current when the following broadcast is sent.
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename) {
        broadcastError(filename, null);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat both
     * extras as optional; the status name is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        String broadcastMsg = "broadcastError(), status: " + status;
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    private void broadcastSaved(final String filename) {
        String savedmsg = "broadcastSaved(), status: " + status;
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, the filename is put in unconditionally; savePlaylist calls this
        // only after checking that it is non-empty.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A save that is already under way is allowed to complete.
        if (status != PlaylistStatus.SAVING) {
            if (mPlaylistSerializer != null) {
                if (mPlaylistSerializer.isRunning()) {
                    mPlaylistSerializer.cancelState =
                            CancelState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, so an expansion still running when the
        // service stops ends as cancelled.
        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isRunning()) {
                mPlaylistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The value comes from shared preferences
     * rather than the field, so it reflects the last setStatus call by any instance of this
     * service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                final String statusName =
                        prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
                String msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }

    /**
     * True while a LOAD or EXPAND request is in progress, judged only from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        boolean result = false;
        result =
                (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * True while a save is in progress or an expansion is still running, judged only from the
     * stored status; an expansion with save-after-expanding passes through both states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = false;
        result =
                (status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * True only while EXPAND is building; EXPANDED or any later status reads as false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = false;
        result =
                (status == PlaylistStatus.EXPANDING);
        return result;
    }

}
