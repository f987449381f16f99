/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome by
 * broadcast. Callers start it with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which the
 * IntentService worker thread handles one at a time in onHandleIntent. ACTION_CANCEL is caught
 * earlier in onStartCommand, on the main thread, and sets volatile flags that the running job
 * checks. Every step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers can report progress to other components. Each broadcast carries
 * CATEGORY_DEFAULT and the extras defined below.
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

public class Radio56345_PlaylistManager extends IntentService {
    /*
     * Public constants
     */
	public static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.SAVE";

	/**
	 * Handled only in onStartCommand. onHandleIntent has no branch for it, so when the queued
	 * cancel intent reaches the worker it does nothing.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the Playlist under
	 * EXTRA_PLAYLIST. NOT_LOADED and ERROR carry the status name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.ERROR";
	
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
    /**
     * Together with the next three keys, names an int ID of a string-array resource that holds one
     * track field per item. A missing key reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Holds PlaylistStatus.name(), not the enum value itself.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Long value in milliseconds. Zero or a negative value turns the freshness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /*
     * Private data
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager";
    /**
     * The key under which setStatus writes the latest PlaylistStatus name and getStatus reads it
     * back.
     */
    private static final String PREFS_STATUS = "STATUS";
    

    /**
     * Written by the worker thread and read on the main thread in onDestroy. The broadcast methods
     * also read it to fill EXTRA_STATUS, so it must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL and never cleared, so it applies to every job that
     * this service instance handles after it.
     */
    private volatile boolean cancelled;
    
    
    /**
     * Replaced for each load or save and kept in a field, so the main thread can reach the running
     * serializer to cancel it.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;

    
    
    /*
     * IntentService specifics
     */
    
    public Radio56345_PlaylistManager() {
		super("Radio56345_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
	        final String action = intent.getAction();
	   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","onStartCommand() - action: " + action);}
	
	        // Cancelling here, rather than in onHandleIntent, matters because intents reach
	        // onHandleIntent one at a time. A cancel queued behind a running job would arrive only
	        // after that job had finished.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if(playlistSerializer != null) {
	        		playlistSerializer.cancelState = CancelState.CANCELLED;
	        	}

	        	if(playlistBuilder != null) {
	        		playlistBuilder.cancel();
	        	}
	        	
	        	stopSelf();
	        }
    	}
        // Passing the intent on to super queues it for onHandleIntent, and this happens for
        // ACTION_CANCEL as well.
        return super.onStartCommand(intent, flags, startId);
    }
    

    @Override
    public void onDestroy() {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","onDestroy()");}
        
        if(status != PlaylistStatus.SAVING && playlistSerializer != null) {
        	// We break this out because we don't want to cancel when saving, but do want to cancel at any other time
        	if(playlistSerializer.isRunning()) {
        		playlistSerializer.cancelState = CancelState.CANCELLED;
        	}
        }
        
        // The builder is cancelled whatever the status. Only the serializer is spared during a
        // save.
        if(playlistBuilder != null) {
        	if(playlistBuilder.isRunning()) {
        		playlistBuilder.cancel();
        	}
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","onHandleIntent() - action: " + action);}

            if (ACTION_LOAD.equals(action)) {
    	    	// Written before any work starts, so isLoading reports true while the file is
    	    	// being read.
    	    	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(Radio56345_PlaylistManager.EXTRA_FILENAME);
            	// The default is 1000*60*60*24 = 86,400,000 ms. It fits in an int before being
            	// widened to long.
            	final long maxAge = intent.getLongExtra(Radio56345_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// Default = 24 hours
            	
        		if(filename != null && !"".equals(filename)) {
        	   		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + this.cancelled);}

        	   		Playlist loadedPlaylist = null;
        	   		
    	            // Returns non-null only for a fresh playlist. Before returning it sets status
    	            // to FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the serializer fails without
    	            // throwing, status stays LOADING.
    	            loadedPlaylist = loadSavedPlaylist(filename, maxAge);
            	
        	   		// Check whether loading was cancelled while it ran
        	        if(this.cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
        		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            broadcastError(filename, null);
        	        } else {
            	   		if(loadedPlaylist != null) {
    	   		        	broadcastLoaded(loadedPlaylist, status, filename);
            	   		} else {
            		    	// EXTRA_STATUS here tells the receiver why nothing was loaded, such as
            		    	// STALE or NOT_FOUND.
            		    	broadcastNotLoaded(filename);
            	   		}
        	        }
        		} else	{
        			// An error occurred
        	    	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
    	    	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist requestedPlaylist = intent.getParcelableExtra(Radio56345_PlaylistManager.EXTRA_PLAYLIST);
            	
            	if(requestedPlaylist != null) {
	            	// Captured up front so the final cancel and error broadcasts can still name
	            	// the playlist.
	            	String playlistID = requestedPlaylist.getId();
                	
	        		// The rest of these default to 0 when missing
	            	final int filesResID = intent.getIntExtra(Radio56345_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	final int titlesResID = intent.getIntExtra(Radio56345_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResID = intent.getIntExtra(Radio56345_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResID = intent.getIntExtra(Radio56345_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	final String filename = intent.getStringExtra(Radio56345_PlaylistManager.EXTRA_FILENAME);	// Optional
	            	
	            	boolean saveAfterExpanding = false;
	            	// A null filename still passes this test. savePlaylist then rejects it and
	            	// reports ERROR_SAVING after the expanded broadcast has already gone out.
	            	if(!"".equals(filename) && intent.getBooleanExtra(Radio56345_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
	            		saveAfterExpanding = true;
	            	}
	            	
            		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","handleExpanding: \"" + filename + "\", mCancelled: " + this.cancelled);}
	            	
        	   		Playlist expandedPlaylist = null;
        	   		
	        		// A cancel that arrived before this point skips resource loading entirely. The
	        		// return also skips the builder cancel check further down.
	        		if(this.cancelled) {
	    		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	            broadcastError(null, requestedPlaylist.getId());
	    	            return;
	    	   		} else if(requestedPlaylist != null) {
		    	   		final Resources resources = this.getResources();
		    	   		if(resources != null) {
	    					// Stored in the field before building, so onStartCommand or onDestroy
	    					// can cancel it while the build runs.
	    					playlistBuilder = new PlaylistBuilder(requestedPlaylist.getId(), requestedPlaylist.getActivityClassName());
	
		    				if(playlistBuilder != null) {
		    					// getStringArray throws Resources.NotFoundException for an ID that
		    					// does not resolve, including the default of 0. All four extras
		    					// must therefore name real array resources.
		    					final String[] trackFiles = resources.getStringArray(filesResID),
		    									truckTitles = resources.getStringArray(titlesResID),
		    									trackDescriptions = resources.getStringArray(descriptionsResID),
		    									trackTypes = resources.getStringArray(trackTypesResID);
		    				
		    					/*
		    					 * Now we build our expanded playlist...
		    					 */
								expandedPlaylist = playlistBuilder.setTitle(requestedPlaylist.getTitle()).
										setType(requestedPlaylist.getType()).
										setBaseUrl(requestedPlaylist.getBaseUrl()).
										setImage(requestedPlaylist.getImage()).
										addTracks(trackFiles, truckTitles, trackDescriptions, trackTypes).
										build();
		
								if(BuildConfig.DEBUG) {Log.i("PlaylistManager","playlist ID = " + requestedPlaylist.getId() + ", activityClassName = " + requestedPlaylist.getActivityClassName());}
								if(BuildConfig.DEBUG) {Log.i("PlaylistManager","mPlaylistBuilder ID = " + playlistBuilder.getId());}
								if(BuildConfig.DEBUG) {Log.i("PlaylistManager","expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + requestedPlaylist.getActivityClassName());}
							}
		    	   		}
	    	   		}
	        		
	        		// Checked after build(), so a cancel that came mid-build reports
	        		// CANCELLED_EXPANDING even if build() returned a playlist.
	        		if(playlistBuilder != null && playlistBuilder.isCancelled()) {
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, playlistID);
	        		} else {
	            		if(expandedPlaylist != null) {
	            			if(BuildConfig.DEBUG) {Log.i("PlaylistManager","handleExpanding: playlist builder expanded");}
		        	    	setStatus(PlaylistStatus.EXPANDED);
		        	    	
	    			        // The expanded broadcast goes out before the save, so receivers get
	    			        // the playlist without waiting for disk I/O. A later save failure
	    			        // arrives as a separate ERROR broadcast.
	    			        broadcastExpanded(expandedPlaylist);

	    	            	/*
	    	            	 * Now we save the expanded playlist, if we were directed to do so
	    	            	 */
	    	            	if(saveAfterExpanding) {
	    	            		savePlaylist(expandedPlaylist, filename);
	    	            	}
	            		} else {
	                		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","handleExpanding: playlist builder returned error when expanding");}
	        		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	
	        			    broadcastError(null, playlistID);
	            		}
	        		}

        		} else	{
        			// An error occurred
            		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","handleExpanding: requestedPlaylist was null");}
        			
        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    	
                    // Neither filename nor playlist ID is known on this path, so the error
                    // broadcast carries only EXTRA_STATUS.
                    broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
    	    	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist playlist = intent.getParcelableExtra(Radio56345_PlaylistManager.EXTRA_PLAYLIST);
            	final String filename = intent.getStringExtra(Radio56345_PlaylistManager.EXTRA_FILENAME);
            	
            	/*
            	 * Now we save the playlist
            	 */
            	savePlaylist(playlist, filename);
            }
    	}
    }

    /**
     * Reads the saved file through a new PlaylistSerializer and accepts it only when its stored
     * timestamp is young enough. A stale file is never parsed into a Playlist. The caller learns
     * the outcome from status.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAge) {
   		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","loadSavedPlaylist: \"" + filename + "\", " + maxAge);}

        Playlist playlist = null;
    	
    	if(BuildConfig.DEBUG) {Log.d("PlaylistManager", "Checking for playlist: " + filename);}

        playlistSerializer = new PlaylistSerializer();
        if(playlistSerializer != null) {
            try {
            	// Captured before the load, so the age is measured from the moment loading
            	// started.
            	final long now = System.currentTimeMillis();
	        	
	        	playlistSerializer.load(this, filename);

	        	if(!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
	                if(BuildConfig.DEBUG) {Log.i("PlaylistManager","mPlaylistSerializer ID = " + playlistSerializer.id);}
	                	
		        	// For example, a timestamp 3,600,000 ms before now gives an age of 3,600,000,
		        	// which is within the 86,400,000 default, so the playlist is fresh. A
		        	// timestamp later than now gives a negative age and counts as stale unless
		        	// maxAge is 0 or less.
		        	final long age = now - playlistSerializer.timestamp;
		            
		            if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
		            	playlist = playlistSerializer.readPlaylist(this);
		            	
		        		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","playlist ID = " + playlist.getId());}
		        		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);}
		                
				    	setStatus(PlaylistStatus.FRESH);
			    	} else {
		        		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","Playlist deemed stale, age: " + age + "ms, rejected: " + filename);}

				    	setStatus(PlaylistStatus.STALE);
			    	}
	        	}
	        } catch(FileNotFoundException fnfe) {
        		Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);

		    	// A missing file is not an error here. The caller broadcasts NOT_LOADED with
		    	// status NOT_FOUND.
		    	setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
		    	ioe.printStackTrace();

		    	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Writes the playlist through a new serializer held in the field. While status is SAVING,
     * onDestroy leaves it running. A null playlist, a null or empty filename, or an IOException
     * each end in ERROR_SAVING plus an error broadcast that carries the filename, which may be
     * null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","savePlaylist(), filename: " + filename);}
		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","playlist: " + playlist);}

    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","Saving playlist to: \"" + filename + "\"");}
        	playlistSerializer = new PlaylistSerializer(playlist);
            if(BuildConfig.DEBUG) {Log.i("PlaylistManager","playlist ID = " + playlist.getId());}
            if(BuildConfig.DEBUG) {Log.i("PlaylistManager","mPlaylistSerializer ID = " + playlistSerializer.id);}
	        if(playlistSerializer == null) {
	    		return;
	    	}

	        try {
				playlistSerializer.save(Radio56345_PlaylistManager.this, filename);
					
				setStatus(PlaylistStatus.SAVED);
		        broadcastSaved(filename);
		        // Returning here skips the shared error path below.
		        return;
    		} catch(IOException ioe) {
    			ioe.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Static and context-based, so any component can poll progress without binding to the service.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
        	// valueOf accepts only exact enum names. Values written by setStatus with name()
        	// always round-trip.
        	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		if(BuildConfig.DEBUG) {Log.i("PlaylistManager","got Status from prefs: " + status);}
        }
        
    	return status;
    }
    
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null) {
	        SharedPreferences.Editor preferencesEditor = prefs.edit();
	        if(preferencesEditor != null) {
	            preferencesEditor.putString(PREFS_STATUS, newStatus.name());
	            // commit() writes synchronously. By the time the broadcast that follows goes out,
	            // the stored value already matches the status named in it.
	            preferencesEditor.commit();
	        }
        }
    }
    
    
    
    /*
     * Now for the broadcast methods...
     */
    
    private void broadcastError(final String filename, final String playlistID) {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","broadcastError(), status: " + status);}

   		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistID != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        sendBroadcast(intent);
    }
    
    private void broadcastLoaded(final Playlist playlist, final PlaylistStatus status, final String filename) {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","broadcastLoaded(), status: " + status);}
   		if(playlist != null) {
	   		Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_PLAYLIST, playlist);
	        // The filename is put even when it is null.
	        intent.putExtra(EXTRA_FILENAME, filename);
	        
	        sendBroadcast(intent);
   		}
    }
    
    private void broadcastNotLoaded(final String filename) {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","broadcastNotLoaded(), status: " + status);}

   		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }
    
    private void broadcastExpanded(final Playlist playlist) {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","broadcastExpanded(), status: " + status);}
	   	if(playlist != null) {
	   		Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_PLAYLIST, playlist);
	        // The ID is sent as its own extra, so receivers can match the result without
	        // unparcelling the playlist.
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

	        sendBroadcast(intent);
    	}
    }
    
    private void broadcastSaved(final String filename) {
   		if(BuildConfig.DEBUG) {Log.d("PlaylistManager","broadcastSaved(), status: " + status);}

   		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        sendBroadcast(intent);
    }
    
    
    
    
    
    
    /**
     * Treats EXPANDING as loading too, so a caller waiting on either job sees true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
		boolean isLoading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return isLoading;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
		// Also true during EXPANDING, since an expand may be followed by a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		boolean isSaving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSaving;
    }

}
