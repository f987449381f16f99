/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a broadcast. onHandleIntent picks the work by intent action:
 * LOAD reads a saved playlist through PlaylistSerializer and rejects it if it is too old; EXPAND
 * builds a full playlist with PlaylistBuilder from four string-array resources and may then save
 * it; SAVE writes a playlist through PlaylistSerializer. CANCEL is caught in onStartCommand on the
 * main thread, so it can reach the serializer or builder that the worker is using at that moment.
 * Each step records a PlaylistStatus in private shared preferences, and other components poll it
 * through the static helpers.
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

public class Radio56363_PlaylistManager extends IntentService
{
    private static final String LOG_TAG = "PlaylistManager";

    /**
     * Set only by a CANCEL intent. No code here clears it, so once set, later LOAD and EXPAND
     * intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save and kept in a field so onStartCommand and onDestroy, running
     * on the main thread, can cancel it; volatile makes the worker thread's writes visible to
     * them.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * In-memory copy of the last stored status. onDestroy uses it to spare a save in progress, and
     * the error and not-loaded broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio56363_PlaylistManager() {
        super("Radio56363_PlaylistManager");
    }

    /**
     * Sets the field before persisting. commit() writes synchronously, so a readStatus call made
     * after this returns sees the new value.
     */
    private void updateStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager", MODE_PRIVATE);
        if( sp != null ) {
            SharedPreferences.Editor editor = sp.edit();
            if( editor != null ) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws if the stored string is not
     * an enum constant name, but updateStatus only ever writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager", MODE_PRIVATE);
        if( sp != null && sp.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work; a save in progress is left to complete.
        if( status != PlaylistStatus.SAVING &&
            serializer != null && serializer.isRunning() ) {
            // Cancellation is signalled by setting the serializer's cancelState field directly
            // rather than by calling a method.
            serializer.cancelState = CancelState.CANCELLED;
        }
        if( builder != null && builder.isRunning() ) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file loads, is not cancelled, and passes the age test. A cancelled
     * or unfinished load leaves the status unchanged, so onHandleIntent decides what to report.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {
        // Load playlist bean from storage
        serializer = new PlaylistSerializer();
        Playlist playlist = null;
        if( serializer != null ) {
            try {
                long start = System.currentTimeMillis();
                serializer.load(this, filename);
                if( !serializer.isCancelled() && !serializer.isRunning() ) {
                    // Age is measured from when loading started. With the default maxAge of one
                    // day (86,400,000 ms), a file stamped 25 hours earlier has an age of
                    // 90,000,000 ms and becomes STALE. A timestamp in the future gives a negative
                    // age and is also STALE. A maxAge of 0 or less turns the check off.
                    long age = start - serializer.timestamp;
                    if( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = serializer.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of IOException.
                Log.w(LOG_TAG, "File not found, VAVAVOOM: " + filename);
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist, a null or empty filename,
     * or an IOException. Only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null &&
            filename != null && !"".equals(filename) ) {
            // SAVING is stored before the serializer is created, so an onDestroy that runs
            // mid-save does not cancel it.
            updateStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if( serializer == null ) return;
            try {
                serializer.save(this, filename);
                // Update our status
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Reads the status field for its STATUS extra, so callers must call updateStatus first. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
        }
        if( playlistId != null ) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist travels as a Parcelable extra, matching the getParcelableExtra calls
            // used when EXPAND and SAVE read it back.
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
            // The id is sent as its own extra so receivers can match it against the PLAYLIST_ID in
            // an error broadcast for the same expansion.
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null  ) {
            String action = intent.getAction();

            if( "com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.LOAD".equals(action) ) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
                // Without an explicit MAX_AGE_MILLISECS extra, a saved playlist older than one day
                // is treated as stale.
                long maxAge = intent.getLongExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if( filename != null && !"".equals(filename) ) {
                    Playlist playlist = null;

                    playlist = loadSavedPlaylist(filename, maxAge);

                    // The builder test can see a builder left over from an earlier EXPAND, since
                    // the field is not cleared between intents.
                    if( cancelled ||
                        serializer != null && serializer.isCancelled() ||
                        builder != null && builder.isCancelled() ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    }
                    else if( playlist != null ) {
                        broadcastLoaded(playlist, filename);
                    }
                    else {
                        // A null result without cancellation covers stale, not-found and
                        // load-error files. The STATUS extra tells them apart.
                        broadcastNotLoaded(filename);
                    }

                }
                else {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }


            else if( "com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.EXPAND".equals(action) ) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                String playlistId = null;

                if( playlist != null ) {
                    playlistId = playlist.getId();
                    // A missing resource extra gives 0, which is not a valid resource id, so the
                    // getStringArray call below would throw Resources.NotFoundException.
                    int definitionResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING for it.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a CANCEL received earlier skips
                    // the build entirely.
                    if( cancelled ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if( playlist != null ) {
                        Resources resources = getResources();
                        if( resources != null ) {
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if( builder != null ) {
                            String[] definitions = resources.getStringArray(definitionResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The rebuilt playlist keeps the source's id, activity class name,
                            // title, timestamp and extras, and takes its tracks from the four
                            // parallel resource arrays.
                            expandedPlaylist =
                                builder
                                    .setTitle(playlist.getTitle())
                                    .setTimestamp(playlist.getTimestamp())
                                    .setExtras(playlist.getExtras())
                                    .addTracks(
                                            definitions, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a build cancelled midway is
                    // reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if( builder != null && builder.isCancelled() ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if( expandedPlaylist != null ) {
                        // Update our status
                        updateStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so receivers get the
                        // expanded playlist before the saved or error broadcast, and the stored
                        // status moves from EXPANDED to SAVING.
                        if( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }


            else if( "com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.SAVE".equals(action) ) {
                // SAVING is stored here as well as in savePlaylist, so it is recorded even when
                // savePlaylist rejects its input and reports an error.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
                String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }


            else if( "com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.CANCEL".equals(action) ) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with earlier work. stopSelf() asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if( "com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                if( serializer != null ) serializer.cancelState = CancelState.CANCELLED;
                if( builder != null ) builder.cancel();
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, and onHandleIntent later takes no
        // action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
