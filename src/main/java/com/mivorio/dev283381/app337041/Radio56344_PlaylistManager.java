/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread,
 * reports each outcome with a broadcast, and records progress as a PlaylistStatus. Callers start
 * it with an ACTION_ intent and extras. onHandleIntent dispatches by action: loadPlaylist and
 * savePlaylist drive a PlaylistSerializer, and expansion drives a PlaylistBuilder. The current
 * status is held in a field and mirrored into private SharedPreferences, so the static query
 * methods can read it from any context. ACTION_CANCEL is acted on in onStartCommand, on the main
 * thread, so it can reach the serializer or builder while the worker is still using them.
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

public class Radio56344_PlaylistManager
    extends IntentService
{
	public static final  String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final  String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final  String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final  String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final  String BROADCAST_PLAYLIST_ERROR         = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.ERROR";
	
	public static final  String EXTRA_STATUS                      = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
	public static final  String EXTRA_PLAYLIST                    = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	public static final  String EXTRA_PLAYLIST_ID                 = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	public static final  String EXTRA_FILENAME                    = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
	public static final  String EXTRA_MAX_AGE_MILLISECS           = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final  String EXTRA_SAVE_AFTER_EXPANDING        = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	public static final  String EXTRA_FILES_RES_ID                = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
	public static final  String EXTRA_TITLES_RES_ID               = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
	public static final  String EXTRA_DESCRIPTIONS_RES_ID         = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final  String EXTRA_TRACK_TYPES_RES_ID          = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final  String ACTION_LOAD                       = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.LOAD";
	public static final  String ACTION_SAVE                       = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.SAVE";
	public static final  String ACTION_EXPAND                     = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.EXPAND";
	public static final  String ACTION_CANCEL                     = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.action.CANCEL";
	
	private static final String PREF_NAME       = "com.mivorio.dev283381.app337041.Radio56344.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Written by the worker through setStatus and read by the broadcast helpers and onDestroy;
	 * volatile because onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, not locals, so onStartCommand and onDestroy on the main thread can cancel
	 * the job the worker is running; each new load or save replaces the serializer.
	 */
	private volatile PlaylistSerializer  serializer;
	private volatile PlaylistBuilder     builder;
	
	/**
	 * Set by ACTION_CANCEL; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean     cancelled;
	
	/**
	 * Updates the field and then commits the enum name synchronously, so another component calling
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(PREF_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; names are written only by setStatus through
	 * name(), so valueOf gets a matching constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
	 * sees an expansion as busy.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	public Radio56344_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread.
		super("Radio56344_PlaylistManager");
	}

    @Override
	public void onCreate()
	{
		// called by OS when service is first created
		super.onCreate();
	}

	/**
	 * Runs on the main thread when a start request arrives, before IntentService queues the intent
	 * for onHandleIntent; handling cancel here lets it interrupt work already in progress instead
	 * of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// cancel any running load or expansion and stop the service
				cancelled = true;
				if (null != serializer)
					serializer.cancelState = CancelState.CANCELLED;
				if (null != builder)
					builder.cancel();
				
				stopSelf();
			}
		}
		// Every intent, ACTION_CANCEL included, is still handed to the superclass so it is queued
		// as usual.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			// Intents arrive here one at a time on the worker thread, so a load, expand and save
			// never overlap inside one service instance.
			if (ACTION_LOAD.equals(action))
			{
				// load playlist from file
				setStatus(PlaylistStatus.LOADING);
				
				final String filename     = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty name is reported as ERROR_LOADING without creating a
				// serializer.
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over any result: if the service flag or either worker was
					// cancelled, a playlist that did load is dropped and CANCELLED_LOADING is
					// reported.
					if (cancelled || (null != serializer && serializer.isCancelled()) || (null != builder && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					}
					else if (null != playlist)
					{
						broadcastLoaded(playlist, filename);
					}
					else
					{
						// A null playlist means loadPlaylist already set the reason, such as STALE
						// or NOT_FOUND, which broadcastNotLoaded sends as EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist inPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				
				if (null == inPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// The id is kept so cancel and error broadcasts can name the playlist.
					final String inPlaylistId = inPlaylist.getId();
					
					final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename gives false whatever the extra says, while a
					// missing filename (null) passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;

					// expand only if we weren't cancelled from the client
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.getId());
						return;
					}
					else if (null != inPlaylist)
					{
						final Resources resources = getResources();
						if (null != resources)
						{
							// Stored in the field before use so a cancel arriving now can reach it
							// through builder.cancel().
							builder = new PlaylistBuilder(inPlaylist.getId(), inPlaylist.getActivityClassName());
							
							if (null != builder)
							{
								// read info about the playlist from resource arrays
								final String[] expandedFiles        = resources.getStringArray(filesResId);
								// The four arrays are read by resource id; the builder takes the
								// existing tracks first, copies title, position and repeat mode,
								// then appends the resource tracks after them.
								final String[] expandedTitles       = resources.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes   = resources.getStringArray(trackTypesResId);
								
								// add to builder object and construct the new playlist
								expandedPlaylist = builder.addTracks(inPlaylist.getTracks())
									   .setTitle(inPlaylist.getTitle())
									   .setPosition(inPlaylist.getCurrentIndex())
									   .setRepeatMode(inPlaylist.getRepeatMode())
									   .addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
									   .build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					
					// Checked after build so a cancel received during addTracks turns the outcome
					// into CANCELLED_EXPANDING even if a playlist was returned.
					if (null != builder && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						
						// Saving runs after the EXPANDED broadcast, so listeners get the playlist
						// first; the status then moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// save playlist to file
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				
				// savePlaylist checks both extras and sends the saved or error broadcast itself.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do and we don't need to stopSelf(). stopSelf() was handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
	 * fresh; otherwise it returns null, and any reason it determined is left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		serializer = new PlaylistSerializer();
		if (null != serializer)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				serializer.load(this, filename);
				
				if (!serializer.isCancelled() && !serializer.hasFailed())
				{
					final long age = now - serializer.timestamp;
					
					// Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
					// before now is stale; a stamp later than now gives a negative age and is also
					// stale; a maxAgeMillis of zero or less turns the check off.
					final boolean playlistIsStale = maxAgeMillis > 0L &&
							(age < 0L || age > maxAgeMillis);
					
					if (playlistIsStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	
						playlist = serializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is an expected outcome, logged as a warning and reported as
				// NOT_FOUND rather than ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise a new
	 * serializer built around the playlist writes it, and the status and broadcast follow the
	 * result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this save, which it leaves alone while status
			// is SAVING.
			serializer = new PlaylistSerializer(playlist);
			
			if (null == serializer)
			{
			}
			else
			{
				try
				{
					serializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename);
				}
			}
		}
	}

	/**
	 * Broadcasts are implicit, with CATEGORY_DEFAULT, so any receiver registered for the action
	 * gets them; the playlist travels as a Parcelable extra.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename)
	{
		if (null != playlist)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason left by loadPlaylist.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			// The id is sent alongside the playlist so receivers can match the result to their
			// EXPAND request.
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			
			sendBroadcast(broadcastIntent);
		}
	}
 
	private void broadcastError(final String filename)
	{
		broadcastError(filename, null);
	}
 
	/**
	 * Status is always included; filename and playlist id are added only when non-null, so
	 * receivers must allow for their absence.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread when the service stops, for example after ACTION_CANCEL calls
	 * stopSelf; it signals cancellation through the serializer's cancelState field and
	 * builder.cancel(), the same two paths ACTION_CANCEL uses, and only for a job still pending or
	 * running.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any unfinished work, but let a running save complete
		if (status != PlaylistStatus.SAVING &&
			null != serializer &&
			(serializer.isPending() || serializer.isRunning()))
			serializer.cancelState = CancelState.CANCELLED;
		
		if (null != builder && (builder.isPending() || builder.isRunning()))
			builder.cancel();
			
		super.onDestroy();
	}
}
