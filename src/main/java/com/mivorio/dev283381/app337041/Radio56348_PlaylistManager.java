/*
 * Runs playlist jobs on the IntentService worker thread and reports on each job in two ways: as a
 * status saved in private SharedPreferences, and as broadcasts. onHandleIntent picks a job by the
 * intent action. LOAD reads a serialized playlist and rejects it if it is too old. EXPAND builds a
 * full playlist from four string-array resources and may save it afterwards. SAVE writes a
 * playlist it is given. CANCEL is handled in onStartCommand, which runs on the main thread while
 * the worker may be busy; it sets a flag and cancels the current serializer and builder. The
 * static helpers let other components read the saved status without binding to the service.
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

public class Radio56348_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because the worker thread writes them, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistBuilder  playlistBuilder;
    private volatile PlaylistSerializer playlistSerializer;
    private volatile boolean cancelled;
    /**
     * Holds the value last passed to setStatus. broadcastNotLoaded and broadcastError send it as
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * The name passed to super is used for the IntentService worker thread.
     */
    public Radio56348_PlaylistManager() { super("Radio56348_PlaylistManager"); }
    
    /*
     * LOAD
     */
    private Playlist loadPlaylist(String filenameInternal, long maxAgeMillis)
    {
    	Playlist loadedPlaylist = null;
		
    	// The new serializer goes into the shared field, so a CANCEL handled in onStartCommand can
    	// mark it cancelled while load is running.
    	playlistSerializer = new PlaylistSerializer();
		if(null != playlistSerializer)
		{
			try
			{
				// The time is taken before loading starts, so the age is measured from when this
				// request began.
				final long startMillis = System.currentTimeMillis();
				playlistSerializer.load(this, filenameInternal);
				// If the load was cancelled or failed, the status stays LOADING and null is
				// returned. The caller then chooses between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if(!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms before start, the age exceeds the limit, so the status is
					// STALE and null is returned. A timestamp later than start gives a negative
					// age, which also counts as stale.
					final long ageMillis = startMillis - playlistSerializer.timestamp;
					// a non-positive max age accepts playlists of any age
					if((0 < maxAgeMillis) && ((0 > ageMillis) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist body is read only after the age check passes.
						loadedPlaylist = playlistSerializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one to report NOT_FOUND.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filenameInternal);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Returns null when the file is missing, stale, failed, cancelled or unreadable; the
		// status set above tells these cases apart.
		return loadedPlaylist;
    }
    /**
     * Reads the status that setStatus saved and returns UNKNOWN if none is stored yet. The stored
     * string must be a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The preferences file name and the STATUS key must match the ones setStatus writes.
    	final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager", Context.MODE_PRIVATE);
 	   	if((null != prefs) && prefs.contains("STATUS"))
 	   	{
 	   		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 	   	}

 	   	return status;
    }
    /**
     * True only while an EXPAND request is building its playlist.
     */
    static boolean isExpanding(ContextWrapper context) { return (PlaylistStatus.EXPANDING == getStatus(context)); }
    /**
     * Lets callers test for either long-running read phase with one preferences lookup.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status = getStatus(context);
 	   	return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
    /*
     * SAVE
     */
    private void savePlaylist(Playlist playlist, String filenameInternal)
    {
    	// A null or empty filename or a null playlist skips straight to ERROR_SAVING and an error
    	// broadcast.
    	if((null != playlist) && (null != filenameInternal) && !"".equals(filenameInternal))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it; onDestroy leaves the serializer
			// alone while the status is SAVING.
			playlistSerializer = new PlaylistSerializer(playlist);
			if(null != playlistSerializer)
			{
			   	try
			   	{
			   		playlistSerializer.save(this, filenameInternal);
		   			setStatus(PlaylistStatus.SAVED);
		   			broadcastSaved(filenameInternal);
		   			// Returning here skips the error path below. An IOException falls through to
		   			// ERROR_SAVING.
		   			return;
			   	}
			   	catch(IOException ioe) { ioe.printStackTrace(); }
			}
		}
    	
   		setStatus(PlaylistStatus.ERROR_SAVING);    	
   		broadcastError(filenameInternal, null);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status = getStatus(context);
 	   	return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
    /*
     * ALL the status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The field is updated first, so the broadcasts that follow carry the new status even if
    	// the preferences cannot be written.
    	status = newStatus;
    	
    	final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager", Context.MODE_PRIVATE);
 	   	if(null != prefs)
 	   	{
			final SharedPreferences.Editor editor = prefs.edit();
			if(null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
 	   	}
    }
    
    /*
     * Lifecycle
     */
    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy()
    {
    	// A save in progress is not cancelled; a serializer doing a load, or any running builder,
    	// is cancelled.
    	if((PlaylistStatus.SAVING != status) && (null != playlistSerializer))
    	{
    		if(playlistSerializer.isPending() || playlistSerializer.isRunning()) { playlistSerializer.cancelState = CancelState.CANCELLED; }
    	}
       	if((null != playlistBuilder) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) { playlistBuilder.cancel(); }

       	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// Intents arrive here one at a time on the worker thread, in the order they were started.
    	if(null != intent)
       	{
       		final String action = intent.getAction();
    		
           	if("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.LOAD".equals(action))
           	{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filenameInternal = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
				// The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This int
				// product fits well under Integer.MAX_VALUE before it is widened to long.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
				if((null != filenameInternal) && !"".equals(filenameInternal))
				{
					final Playlist loadedPlaylist = loadPlaylist(filenameInternal, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded.
					if(cancelled
						|| ((null != playlistSerializer) && (playlistSerializer.isCancelled()))
						|| ((null != playlistBuilder) && (playlistBuilder.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameInternal, null);
					}
					else if(null != loadedPlaylist) { broadcastLoaded(loadedPlaylist, filenameInternal); }
					else { broadcastNotLoaded(filenameInternal); }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameInternal, null);
				}
			}
           	else if("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.EXPAND".equals(action))
           	{
   				setStatus(PlaylistStatus.EXPANDING);

   				// The playlist extra comes in as a Parcelable; when it is absent, the else branch
   				// below reports ERROR_EXPANDING.
   				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
   				if(null != playlist)
   				{
   					final String playlistID = playlist.getId();
   					
   					// Each extra must name a string-array resource; all four arrays are passed
   					// together to addTracks.
   					final int filesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
   					final int titlesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
   					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
   					final int typesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
   					final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
   					// A null filename passes this check. savePlaylist then rejects it with
   					// ERROR_SAVING.
   					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
       		    	
   	       			Playlist expandedPlaylist;
   					// A cancel that arrived before building starts ends the request here, and no
   					// builder is created.
   					if(cancelled)
       		    	{
       		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	       		broadcastError(null, playlist.getId());
        	       		return;
       		    	}
       		    	else if(null != playlist)
       		    	{
       					final Resources resources = this.getResources();
       					if(null != resources)
       					{
       						// Stored in the field so CANCEL and onDestroy can call cancel on it
       						// while build runs.
       						playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
       		       			if(null != playlistBuilder)
       		       			{
       				    		final String[] files = resources.getStringArray(filesResId);
       				    		final String[] titles =  resources.getStringArray(titlesResId);
       				    		final String[] descriptions =  resources.getStringArray(descriptionsResId);
       				    		final String[] types =  resources.getStringArray(typesResId);
       				    		
       				    		expandedPlaylist = playlistBuilder
       				    			.setTitle(playlist.getTitle())
       				    			.setDescription(playlist.getDescription())
       				    			.setType(playlist.getType())
       				    			.setImage(playlist.getImage())
       				    			.addTracks(files, titles, descriptions, types)
       				    			.build();
       		       			}
       		       			else { expandedPlaylist = null; }
       					}
       					else { expandedPlaylist = null; }
       		    	}
       				else { expandedPlaylist = null; }
   					
       		    	// Cancellation is checked before the result, so a cancelled build reports
       		    	// CANCELLED_EXPANDING even if it returned a playlist.
       		    	if((null != playlistBuilder) && (playlistBuilder.isCancelled()))
       		    	{
       		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	       		broadcastError(null, playlistID);
       		    	}
       		    	else if(null != expandedPlaylist)
       		    	{
	       		    	setStatus(PlaylistStatus.EXPANDED);
	       		    	broadcastExpanded(expandedPlaylist);
	       		    	// The save runs after the EXPANDED broadcast, so receivers get the
	       		    	// playlist first. savePlaylist then moves the status to SAVED or
	       		    	// ERROR_SAVING.
	       		    	if(saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
       		    	}
       		    	else
       		    	{
       		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
        	       		broadcastError(null, playlistID);
       		    	}
       			}
       			else
       			{
       				// Without a playlist extra there is no id, so the error broadcast has neither
       				// a filename nor a playlist id.
       				setStatus(PlaylistStatus.ERROR_EXPANDING);
        	       	broadcastError(null, null);
       			}
           	}
           	else if("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.SAVE".equals(action))
           	{
           		// SAVING is set here, and set again inside savePlaylist when its arguments are
           		// valid.
           		setStatus(PlaylistStatus.SAVING);

           		final Playlist extrasPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
           		final String filenameInternal = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
           		savePlaylist(extrasPlaylist, filenameInternal);
           	}
           	else if("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.CANCEL".equals(action))
           	{
           		// cancelling is handled in onStartCommand
           	}
		}
    }
 
		//cancel
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
       	// Runs on the main thread for every startService call, before the intent is queued. A
       	// CANCEL therefore takes effect while the worker is still busy with an earlier intent.
       	if(null != intent)
       	{
	       	final String action = intent.getAction();
	       	
	       	if("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.CANCEL".equals(action))
	       	{
	       		// The flag is never reset. It stays set for the rest of this service instance;
	       		// stopSelf ends the instance, and its onDestroy also cancels pending or running
	       		// work.
	       		cancelled = true;
	       		if(null != playlistSerializer) { playlistSerializer.cancelState = CancelState.CANCELLED; }
	       		if(null != playlistBuilder) { playlistBuilder.cancel(); }
	       		stopSelf();
	       	}
       	}
	    
       	// Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent; a
       	// CANCEL is ignored there.
       	return (super.onStartCommand(intent, flags, startID));
	}

    /*
     * broadcast
     */
    private void broadcastLoaded(Playlist playlist, String filenameInternal)
    {
 	    // Nothing is sent for a null playlist.
 	    if(null != playlist)
 	    {
 		    final Intent intent = new Intent();
 		    intent.setAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_LOADED");
 		    // The DEFAULT category lets receivers whose intent filters list only that category
 		    // match this broadcast.
 		    intent.addCategory(Intent.CATEGORY_DEFAULT);

   		    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
           	intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filenameInternal);
 		    sendBroadcast(intent);
 	    }
    }
    private void broadcastNotLoaded(String filenameInternal)
    {
	    final Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    // Receivers learn the reason from this status, for example STALE, NOT_FOUND or
	    // ERROR_LOADING.
	    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
    	intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filenameInternal);
	    sendBroadcast(intent);
    }
    private void broadcastExpanded(Playlist playlist)
    {
 	    if(null != playlist)
 	    {
 		    final Intent intent = new Intent();
 		    intent.setAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
 		    intent.addCategory(Intent.CATEGORY_DEFAULT);

  		    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
  		    // The id is also sent as its own extra, the same PLAYLIST_ID extra that error
  		    // broadcasts for expansion carry.
  		    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
  		    
 		    sendBroadcast(intent);
 	    }
    }
    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastSaved(String filenameInternal)
    {
 	    final Intent intent = new Intent();
 	    intent.setAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_SAVED");
 	    intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filenameInternal);
 	    sendBroadcast(intent);
    }
    /**
     * Load and save errors pass a filename and expansion errors pass a playlist id. A null value
     * leaves its extra out entirely, so receivers get null from getStringExtra.
     */
    private void broadcastError(String filenameInternal, String playlistID)
    {
 	    final Intent intent = new Intent();
 	    intent.setAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.ERROR");
 	    intent.addCategory(Intent.CATEGORY_DEFAULT);

 	    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
 	    if(null != filenameInternal) { intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filenameInternal); }
 	    if(null != playlistID) { intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlistID); }
 	    sendBroadcast(intent);
    }
}
