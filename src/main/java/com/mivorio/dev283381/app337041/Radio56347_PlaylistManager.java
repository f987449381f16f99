/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reports each
 * outcome as a broadcast, and records progress as a status persisted in shared preferences. Queued
 * intents reach onHandleIntent, which picks handleLoading, handleExpanding or savePlaylist by
 * action; an expansion can chain straight into a save. A cancel intent is acted on in
 * onStartCommand on the main thread, where it sets a flag and signals whichever serializer or
 * builder is held. The static readStatus helpers let other components query the persisted status
 * without binding to the service.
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

public class Radio56347_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError send its
	 * name so receivers learn the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled; 
	/**
	 * Holds the most recent serializer, whether from a load or a save, so cancel and onDestroy can
	 * signal the one in use.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	
    public Radio56347_PlaylistManager() {
		super("Radio56347_PlaylistManager");
	}
    
    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the saved
     * timestamp is within maxAgeMillisecs; a max age of zero or less turns the age check off.
     * Example: a max age of 86,400,000 and a file written 25 hours earlier gives an age of
     * 90,000,000, so the status becomes STALE and null is returned. A failed or cancelled load
     * leaves the status at LOADING and also returns null.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
		Playlist savedPlaylist = null;
		serializer = new PlaylistSerializer();     
		if (serializer != null) {
			try {
				// The time is taken before loading so the time spent reading does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				serializer.load(this, filename);
				if (serializer.isCancelled() || serializer.hasFailed())
					; // nothing usable was read
				else {
					final long ageInMilliSecs = currentTime - serializer.timestamp;
					
					// A negative age means the saved timestamp is later than now, and it is
					// treated as stale just like one that is too old.
					if (maxAgeMillisecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						savedPlaylist = serializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(LOGTAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return savedPlaylist;
	}
    
    // Reads the last status persisted by setStatus()
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
			if (settings.contains(PREF_KEY_APP_STATUS)) {
				String strPretendedStatus = settings.getString(PREF_KEY_APP_STATUS, PlaylistStatus.UNKNOWN.name());				
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(strPretendedStatus);
			}
		}
 		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * All three helpers read the persisted status, so they report what the last setStatus wrote
	 * even if no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancelling is handled here so it takes effect before the queued work in onHandleIntent()
		if (intent != null) { 
			final String action = intent.getAction();
								
			if (ACTION_CANCEL.equals(action)) {
								
				// The worker thread may be busy inside a long load or build, so the flag and the
				// direct signals below are what stop it; intents queued behind it also see the
				// flag.
				cancelled = true;

					if (serializer != null)
						serializer.cancelState = CancelState.CANCELLED;
					if (builder != null)
						builder.cancel();
				// Calling stopSelf with no start id stops the service even when other intents are
				// still queued, and onDestroy then runs.
				stopSelf();
			}
		}
		
		// The cancel intent is still enqueued here, which is why onHandleIntent has an empty
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && serializer != null && serializer.isRunning()) {
			serializer.cancelState = CancelState.CANCELLED; 
		}
		// A builder is cancelled whether or not a save is in progress; only the serializer is
		// spared during SAVING.
		if (builder != null && builder.isRunning()) { 
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// With no max-age extra, a saved playlist older than one day counts as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				handleLoading(filename, maxAgeMillisecs);
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					final String playlistID = playlist.getId();
					// Missing resource-id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped when the filename is empty or the flag is absent. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					handleExpanding(playlist, playlistID, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
				}
				else {
					// With no playlist, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				; // already handled in onStartCommand()
			}
		}
	}
	
    private void handleLoading(final String filename, final long maxAgeAsMillisecs) {
		// A missing or empty filename fails before any serializer is created, so the error
		// broadcast carries only the status.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeAsMillisecs);
		// Cancellation is checked after the load returns, because a cancel can arrive mid-read. It
		// takes priority over a playlist that was read anyway, and the builder check also picks up
		// a builder left over from an earlier expansion.
		if (cancelled || 
				serializer != null && serializer.isCancelled() ||
				builder != null && builder.isCancelled())
		{
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
		}
    	else if (loadedPlaylist != null) 
    		broadcastLoaded(loadedPlaylist, filename);
    	else {
    		// The not-loaded broadcast carries the status loadSavedPlaylist left: STALE,
    		// NOT_FOUND, ERROR_LOADING, or LOADING if the serializer failed or was cancelled.
    		broadcastNotLoaded(filename);
    	}
	}
    
    /**
     * Builds a new playlist from four parallel string-array resources, copying the title, type,
     * timestamp and current index from the input playlist. It then broadcasts the result and, if
     * asked, saves it, which moves the status on through SAVING to SAVED or ERROR_SAVING.
     */
    private void handleExpanding(final Playlist playlistToExpand, final String playlistID, final int fileNamesArrayID, final int titlesArrayID, final int descriptionsArrayID, final int trackTypesArrayID, final String filename, final boolean saveAfterExpanding) {
		Playlist expandedPlaylist = null;
	   	if (cancelled) { 
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistToExpand.getId());
    		return;
    	}
	   	else if (playlistToExpand != null) {
    		Resources resources = this.getResources();
    		if (resources != null) {
    			builder = new PlaylistBuilder(playlistToExpand.getId(),playlistToExpand.getActivityClassName());
    			if (builder != null) {
		            final String[] fileNames = resources.getStringArray(fileNamesArrayID);
		            final String[] titles = resources.getStringArray(titlesArrayID);
		            final String[] descriptions = resources.getStringArray(descriptionsArrayID);
		            final String[] trackTypes = resources.getStringArray(trackTypesArrayID);
		            
		            expandedPlaylist = builder
		            		.setTitle(playlistToExpand.getTitle())
		            		.setType(playlistToExpand.getType())
		            		.setTimestamp(playlistToExpand.getTimestamp())
		            		.setPosition(playlistToExpand.getCurrentIndex())
		            		.addTracks(fileNames, titles, descriptions, trackTypes)
		            		.build();
	    		}
    		}
    	}
		// This check comes before the result check, so a cancel during the build reports
		// CANCELLED_EXPANDING even if build() returned a playlist.
		if (builder != null && builder.isCancelled()) { 
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistID);
		}
		else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
    		broadcastExpanded(expandedPlaylist);
    		// The save runs after the expanded broadcast, so receivers get the playlist before the
    		// file is written.
    		if (saveAfterExpanding) {
    			savePlaylist(expandedPlaylist, filename);
    		}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, playlistID);
		}
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
     * early return skips the error path, and an IOException falls through to it.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	
			// Replacing the field lets cancel and onDestroy reach this save; onDestroy leaves it
			// running because the status is SAVING.
			serializer = new PlaylistSerializer(playlistToSave);
			
    		if (serializer == null)
    			return;
    		try {
				serializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			// Every broadcast is an implicit intent in CATEGORY_DEFAULT, so receivers match on the
			// action string alone.
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}
	
	
	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when known, which lets a receiver tell a
		// load or save failure from an expansion failure.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}
	
	// Keeps the status in memory and persists it so readStatus() can see it from other components
	private void setStatus(final PlaylistStatus newStatus) {		
		this.status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_APP_STATUS, newStatus.name());
			    // commit writes synchronously before returning, so a readStatus call made right
			    // after sees the new value.
			    editor.commit();
			}
		}
	}
	
	// Static communication/status/broadcast strings 	
	private static final String PREFS_NAME = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.CANCEL";
	
	/**
	 * These extra keys are shared by the request intents and the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
	
	private static final String PREF_KEY_APP_STATUS = "STATUS";
	
	/**
	 * Worked out as 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	
    private static final String LOGTAG = "PlaylistManager"; 
}
