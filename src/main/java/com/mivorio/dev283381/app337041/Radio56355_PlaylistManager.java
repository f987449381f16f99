/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work from the intent action and reporting results as broadcasts. Loading reads a file through
 * PlaylistSerializer and checks how old it is. Expanding rebuilds a received playlist with tracks
 * from four string-array resources through PlaylistBuilder, then can save it. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static checks can read
 * progress from other components and broadcasts carry the matching status name. A cancel intent is
 * acted on as soon as it arrives, flagging the active serializer and builder, which the worker
 * checks after loading or building.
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
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * order, while onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * shared between those threads.
 */
public class Radio56355_PlaylistManager extends IntentService {
    
    private static final String PREFS = "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.ERROR";
    
    /**
     * Only onStartCommand sets this, and only to true, so within this service instance every later
     * load or expand is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the last value passed to setStatus; broadcasts put its name in EXTRA_STATUS, and
     * onDestroy reads it to decide whether to flag the serializer.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load or save (serializer) and each expand (builder), so a cancel from
     * onStartCommand or onDestroy reaches the instance in current use.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;

    public Radio56355_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio56355_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer is flagged only while the status is not SAVING, so a save in progress is
        // not marked cancelled; the builder is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING
                && serializer != null && (serializer.isPending() || serializer.isRunning())
                ) {
            serializer.cancelState = CancelState.CANCELLED;
        }
        
        if ( builder != null && (builder.isPending() || builder.isRunning()) ) {
            builder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used when the intent has no max-age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked after the load finishes and wins even if a playlist
                    // was read, so the caller gets an error broadcast with CANCELLED_LOADING
                    // instead.
                    if (cancelled
                            || (serializer != null && serializer.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else if (playlist != null ) {
                        broadcastLoaded(playlist, filename);
                    }
                    else {
                        // No playlist means loadPlaylist left STALE, NOT_FOUND, ERROR_LOADING or
                        // LOADING in status, and that name goes out in EXTRA_STATUS.
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                // All four ids must name string-array resources, because each is passed to
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Only an empty filename forces this to false. A null filename still reads the
                // extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                        false;
                
                if (playlist != null ) {
                    final String id = playlist.getId();
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before this intent was dequeued stops the expand
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // The builder keeps the received playlist's title, position and
                                // modes and takes its tracks from the four arrays, matched by
                                // index in addTracks.
                                expandedPlaylist = builder
                                .setTitle(playlist.getTitle())
                                .setPosition(playlist.getCurrentIndex())
                                .setPlaylistMode(playlist.getPlaylistMode())
                                .setRepeatMode(playlist.getRepeatMode())
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        } 
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    
                    // A cancel that reaches the builder during build is checked before the result,
                    // so even a built playlist is then reported as CANCELLED_EXPANDING.
                    if ( builder != null && builder.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs only after the EXPANDED broadcast, and savePlaylist then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                // savePlaylist does its own checks on a missing playlist or filename and sends the
                // matching broadcast.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, so it can reach a
                // serializer or builder that the worker thread is still using, rather than waiting
                // behind it in the queue.
                cancelled = true;
                if (serializer != null) {
                    serializer.cancelState = CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels again anything still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent still goes to the queue through the superclass; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    
    // Accessors and Checks....

    // Status is read from SharedPreferences, not from the serializer or builder
    static PlaylistStatus getSavedStatus(ContextWrapper ctxWrap) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrap.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Without a stored value the result stays UNKNOWN; a stored name is always written by
        // setStatus from an enum name, so valueOf maps it back.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper ctxWrap) {
        return getSavedStatus(ctxWrap) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper ctxWrap) {
        PlaylistStatus status = getSavedStatus(ctxWrap);
        // EXPANDING counts as loading here, and isSaving below counts it as saving too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper ctxWrap) {
        PlaylistStatus status = getSavedStatus(ctxWrap);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new serializer per load lets a cancel reach this load rather than an earlier save.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is taken before the file is read, so time spent loading is not counted
                // as age.
                long now = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give age 6,000; with max 5,000 the
                    // status becomes STALE and no playlist is returned, and a timestamp later than
                    // now gives a negative age, which is also STALE unless max is non-positive.
                    long ageMillisecs = now - serializer.timestamp;
                    // a non-positive max age accepts any age
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) ) {
                        playlist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist is reported as ERROR_SAVING with no file
        // access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            
            if (serializer != null) {
                try {
                    serializer.save(this, filename);
                    
                    // Reached only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field feeds broadcasts and onDestroy, while the stored copy serves the static checks in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows is sent.
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status to tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
            // The id is sent alongside the playlist so receivers can match it without unpacking
            // the playlist.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
            sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Either argument may be null and is then left out; the status extra is always present and
     * comes from the last setStatus call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
