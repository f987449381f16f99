/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the rest of the app by broadcast. Callers start the service with an
 * Intent whose action selects the work and whose extras carry a filename, a playlist or
 * string-array resource ids. Results come back as broadcasts that reuse the same extra keys.
 * setStatus records each stage in a volatile field and in shared preferences, so the static
 * helpers can check progress from any ContextWrapper. A CANCEL intent is handled on the main
 * thread in onStartCommand and reaches the work on the worker thread through the volatile flag and
 * the current serializer or builder.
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

public class Radio56346_PlaylistManager extends IntentService {

    /**
     * Name of the shared-preferences file that holds the last status; setStatus writes it and
     * loadStatus reads it, so both must use this name together with the PLAYLIST_MANAGER_STATUS
     * key.
     */
    static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager";
    static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.action.CANCEL";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; other components see only the persisted copy.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Intent extra keys */
    static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
    static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Values for broadcast Intents */
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker thread after loading and
     * before expanding; nothing in this class clears it again.
     */
    private volatile  boolean cancelled = false;

    /**
     * Replaced by each save or load call and kept in a field so onStartCommand and onDestroy can
     * mark the one in progress as cancelled.
     */
    private volatile  PlaylistSerializer playlistSerializer;

    /**
     * Created for each expand request and held so that a CANCEL intent or onDestroy can cancel
     * building.
     */
    private volatile  PlaylistBuilder   playlistBuilder;

    public Radio56346_PlaylistManager() {
        super("Radio56346_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL interrupt a request
     * that onHandleIntent is still processing; otherwise it would wait its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = null;
    	if (intent != null) {
    		action = intent.getAction();
    		String logLine = "onStartCommand() - action: " + action;
    		// Cancelling sets the flag, marks whichever serializer or builder exists, then stops
    		// the service; the CANCEL intent is still passed to super and queued, but
    		// onHandleIntent has no branch for it.
    		if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistSerializer != null) {
            		playlistSerializer.cancelState = CancelState.CANCELLED;
            	}
            	if (playlistBuilder != null) {
            		playlistBuilder.cancel();
            	}
        		stopSelf();
    		}
		}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String action = null;
    	if (intent != null) {
			action = intent.getAction();
            String logLine = "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, which has no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
                    String logLine2 = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;
                	Playlist playlist = loadSavedPlaylist(filename, maxAge);
                	// Cancellation is checked only after loadSavedPlaylist returns, so a cancelled
                	// load reports CANCELLED_LOADING even if a playlist was read.
                	if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())){
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else {
                		if (playlist != null) {
                    		String logLine3 = "broadcastLoaded(), status: " + status;

                    		if (playlist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    			sendBroadcast(broadcastIntent);
                    		}
                		}
                		else {
            				// Reached when no cancel happened but no playlist came back; the
            				// status extra carries whatever loadSavedPlaylist left, such as
            				// NOT_FOUND, STALE or ERROR_LOADING.
            				String logLine4 = "broadcastNotLoaded(), status: " + status;
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(broadcastIntent);
                		}
                	}
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist givenPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	if (givenPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else {
            		final String playlistID = givenPlaylist.getId();
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // because each one is handed straight to getStringArray below.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With filename "" and the flag true this gives false; with a null filename
                    // and the flag true it gives true, and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String logLine5 = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    	
                	Playlist expandedPlaylist = null;
                	// A CANCEL that arrived before this point skips building entirely and returns
                	// without creating a builder.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, givenPlaylist.getId());
                		return;
                	}
                	else if (givenPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                    		// The builder takes the given playlist's id and activity class name,
                    		// and the chain copies its title, type and extras before adding tracks
                    		// from the four parallel arrays.
                    		playlistBuilder = new PlaylistBuilder(givenPlaylist.getId(), givenPlaylist.getActivityClassName());
                    		if (playlistBuilder != null) {
                    			String[] files = resources.getStringArray(filesID);
                    			String[] titles = resources.getStringArray(titlesID);
                    			String[] descriptions = resources.getStringArray(descriptionsID);
                    			String[] trackTypesStr = resources.getStringArray(trackTypesID);
                    			expandedPlaylist = playlistBuilder
        										.setTitle(givenPlaylist.getTitle())
        										.setType(givenPlaylist.getType())
        										.setExtras(givenPlaylist.getExtras())
        										.addTracks(files, titles, descriptions, trackTypesStr)
        										.build();
                                String logLine2 = "playlist ID = " + givenPlaylist.getId()
                                                + ", activityClassName = " + givenPlaylist.getActivityClassName();
                                String logLine3 = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                                String logLine4 = "expandedPlaylist ID = " + expandedPlaylist.getId()
                                                + ", activityClassName = " + givenPlaylist.getActivityClassName();
                    		}
                		}
                	}
                	// The builder's cancel flag is checked before the result, so a cancel during
                	// building reports CANCELLED_EXPANDING with the playlist id and takes
                	// precedence over a returned playlist.
                	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);
                	}
                	else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);

                		String logLine7 = "broadcastExpanded(), status: " + status;
                    	Playlist playlist = expandedPlaylist;

                    	if (playlist != null) {
                    		// Receivers can match the expanded playlist to their request by the
                    		// EXTRA_PLAYLIST_ID extra, which expansion error broadcasts also
                    		// carry.
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                    		sendBroadcast(broadcastIntent);
                    	}

                		// The EXPANDED broadcast goes out before saving, so receivers get the
                		// playlist even if the save that follows ends in ERROR_SAVING.
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistID);
                	}
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// No checks here; savePlaylist handles a missing playlist or filename itself.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            }
    	}
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the serializer is not marked cancelled on teardown; otherwise a
        // pending or running serializer, and likewise a pending or running builder, is cancelled.
        if (status != PlaylistStatus.SAVING
        && playlistSerializer != null
        && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.cancelState = CancelState.CANCELLED;
        }
        if (playlistBuilder != null
        && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

	/**
     * Saves the given playlist to {@code filename} and broadcasts the result.
     * 
     * If {@code playlist} or {@code filename} is missing, or the save fails,
     * the status is set to ERROR_SAVING and an error is broadcast.
     * 
     * @param playlist
     * 		the playlist to save
     * @param filename
     * 		the filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        String logLine = "savePlaylist(), filename: " + filename;
        logLine = "playlist: " + playlist;

    	// Empty and null filenames are treated alike and both set ERROR_SAVING; the error
    	// broadcast includes the filename only when it is non-null.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	if (filename != null) {
    		setStatus(PlaylistStatus.SAVING);
            String logLine2 = "Saving playlist to: \"" + filename + "\"";

    		// Stored in the field before save starts, so a CANCEL or onDestroy can reach it while
    		// the save runs.
    		playlistSerializer = new PlaylistSerializer(playlist);
            String logLine3 = "playlist ID = " + playlist.getId();
            String logLine4 = "mPlaylistSerializer ID = " + playlistSerializer.id;

    		if (playlistSerializer == null) {
    			return;
    		}

    		try {
    			// save may throw IOException; SAVED and the PLAYLIST_SAVED broadcast follow only
    			// when it returns normally.
    			playlistSerializer.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);

        		String logLine5 = "broadcastSaved(), status: " + status;

        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		sendBroadcast(broadcastIntent);

        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
        	}
		}
    }

	/**
     * Loads a saved playlist from {@code filename}.
     * 
     * Returns {@code null} if the file was not found, could not be read,
     * the load was cancelled or failed, or the saved playlist is older
     * than {@code maxAge} milliseconds (a {@code maxAge} of zero or less
     * accepts any age).
     * 
     * @param filename
     * 		the filename for the playlist to be loaded
     * @param maxAge
     * 		the maximum accepted age in milliseconds
     * @return the loaded playlist or {@code null}
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {

    	Playlist playlist = null;
        String logLine = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;

        String logLine2 = "Checking for playlist: " + filename;
                         
        // A new serializer for each load; after load, its timestamp is compared with the current
        // time, and only a fresh result is turned into a Playlist by readPlaylist.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
        	try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
        		playlistSerializer.load(this, filename);
        		// If the serializer reports cancelled or failed without throwing, playlist stays
        		// null and no status is set here, so the caller's LOADING status remains.
        		if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
                    String logLine3 = "mPlaylistSerializer ID = " + playlistSerializer.id;
                    // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
                    // 3600000, which is in range, giving FRESH. A timestamp 90000000 ms old, or
                    // one later than now (negative age), gives STALE and null.
                    long age = now - playlistSerializer.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
        				playlist = playlistSerializer.readPlaylist(this);
                        String logLine4 = "playlist ID = " + playlist.getId();
                        String logLine5 = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
        				setStatus(PlaylistStatus.FRESH);
        			} else {
        				// Found playlist is stale, return null
                        String logLine6 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
    		} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
    			setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
    		} catch (IOException e) { 
    			e.printStackTrace();
                playlist = null;
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
        return playlist;
    }

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none is stored;
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string matches no
	 * constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
				returnVal = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
				String logLine = "got Status from prefs: " + returnVal;
			}
		}
		
		return returnVal;
	}

    /**
	 * @param newStatus the status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first and the preference copy after; commit writes synchronously on
		// the calling thread, so static readers see the new value once this returns.
		status = newStatus;

		SharedPreferences sharedPrefs = 
			getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, 
				0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = null;
			prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
					PLAYLIST_MANAGER_STATUS, 
					newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(final String filename, final String playlistID) {
		String logLine = "broadcastError(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, so it reflects the last recorded stage even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading here, so callers waiting for a playlist also wait while one is
	 * being built.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus oldStatus = loadStatus(contextWrapper);

		// check for load and expand
		return
		(
			oldStatus == PlaylistStatus.LOADING || oldStatus == PlaylistStatus.EXPANDING
		);
	}

	/**
	 * Expansion also counts as saving, because an expand request may finish by saving its result.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus oldStatus = loadStatus(contextWrapper);

		// check for save and expand
		return
		(
			oldStatus == PlaylistStatus.SAVING || oldStatus == PlaylistStatus.EXPANDING
		);
	}

}
