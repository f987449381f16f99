/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome by a broadcast with the default category. Progress is kept
 * in a volatile status field that setStatus also writes to private SharedPreferences, so the
 * static helpers can answer queries from other components without binding. A LOAD intent goes
 * through loadPlaylist with a PlaylistSerializer and an age check. An EXPAND intent merges the
 * parcelled playlist's tracks with string-array resources through a PlaylistBuilder and can chain
 * into savePlaylist. CANCEL is acted on at once in onStartCommand on the main thread, which marks
 * the current serializer and builder as cancelled.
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

public class Radio56353_PlaylistManager extends IntentService {
	private static final String TAG = "PlaylistManager";

	/**
	 * The ACTION_*ING names are aliases holding the same strings as LOAD, EXPAND and SAVE, so a
	 * comparison against either name matches the same intent.
	 */
	static final String 	ACTION_LOAD 		= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.LOAD",
							ACTION_CANCEL 		= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.CANCEL",
							ACTION_EXPAND 		= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.EXPAND",
							ACTION_SAVE 		= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.SAVE",
							ACTION_EXPANDING	= ACTION_EXPAND,
							ACTION_LOADING		= ACTION_LOAD,
							ACTION_SAVING		= ACTION_SAVE,
						
							EXTRA_PLAYLIST		= "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
							EXTRA_PLAYLIST_ID 	= "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID",
							EXTRA_FILES_RES_ID	= "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
							EXTRA_TITLES_RES_ID	= "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
							EXTRA_DESCRIPTIONS_RES_ID
												= "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							EXTRA_TRACK_TYPES_RES_ID
												= "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							EXTRA_FILENAME		= "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
							EXTRA_STATUS		= "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS",
							EXTRA_MAXAGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
							EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	
							BROADCAST_PLAYLIST_EXPANDED 
												= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
							BROADCAST_PLAYLIST_LOADED 
												= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_LOADED",
							BROADCAST_PLAYLIST_NOT_LOADED 
												= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
							BROADCAST_PLAYLIST_SAVED 
												= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_SAVED",
							BROADCAST_ERROR 	= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file and key under which setStatus stores the PlaylistStatus as its enum name
	 * and getSavedStatus reads it back.
	 */
	private static final String PREFS_PLAYLISTMANAGER 
												= "com.mivorio.dev283381.app337041.Radio56353.PlaylistManager",
								PREFS_KEY_STATUS= "STATUS";
	
	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
	 * onDestroy read it on the main thread to cancel the running build.
	 */
	private volatile PlaylistBuilder builder;

	/**
	 * Replaced with a new instance on every load and save, so a cancel reaches only the serializer
	 * currently in use.
	 */
	private volatile PlaylistSerializer serializer;

	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches read it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written by setStatus; it is UNKNOWN until the first intent
	 * is handled.
	 */
	private volatile PlaylistStatus status 
			= PlaylistStatus.UNKNOWN;
	
	
	public Radio56353_PlaylistManager() {
		super("Radio56353_PlaylistManager");
	}
	
	/**
	 * Returns the playlist, or null when the file is stale, missing, unreadable, cancelled or
	 * failed; each outcome except cancel or failure also records a status. Example: maxAge
	 * 86,400,000 and a file saved 90,000,000 ms ago gives STALE and null. A maxAge of 0 or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Log.v(TAG, "loadSavedPlaylist: \""+filename+"\", "+maxAgeMillisecs);
		Playlist loadedPlaylist = null;
		Log.v(TAG, "Checking for playlist: "+filename);
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The time is taken before the load, so the time spent reading does not add to the
				// computed age.
				long ts = System.currentTimeMillis();
				serializer.load(this, filename);
				// A cancelled or failed load returns null without changing the status, so the caller
				// sees the LOADING set before this call.
				if (!serializer.isCancelled() && !serializer.hasFailed()) {
					Log.v(TAG, "mPlaylistSerializer ID = "+serializer.id);
					long ageMillisec = ts - serializer.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as stale
					// when the check is on.
					if (maxAgeMillisecs > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisecs)) {
						Log.v(TAG, "Playlist deemed stale, age: "+ageMillisec
								+"ms, rejected: "+filename);
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = serializer.readPlaylist(this);
						Log.v(TAG, "playlist ID = "+loadedPlaylist.getId());
						Log.v(TAG, "Playlist deemed fresh, age: "+ageMillisec
								+"ms, loaded: "+filename);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: "+filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it turns the stored enum name
	 * back into the value with valueOf.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			Log.v(TAG, "got Status from prefs: "+status);
		}
		return status;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException ends in the same place. On success the early return keeps the
	 * error lines from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Log.v(TAG, "savePlaylist(), filename: "+filename);
		Log.v(TAG, "playlist: "+playlist);
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Log.v(TAG, "Saving playlist to: \""+filename+"\"");
			
			serializer = new PlaylistSerializer(playlist);
			Log.v(TAG, "playlist ID = "+playlist.getId());
			Log.v(TAG, "mPlaylistSerializer ID = "+serializer.id);
			
			if (serializer == null) return;
			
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

	/**
	 * commit() writes synchronously, so the static is* helpers see the new status as soon as this
	 * returns; it runs on the worker thread, so the blocking write stays off the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the status field for the STATUS extra, so callers set the status first; the filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Log.v(TAG, "broadcastError(), status: "+status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}

	/**
	 * EXPANDING counts as both loading and saving in the two helpers below, so either one reports
	 * true while an expansion runs.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The serializer is left alone while SAVING, so a write that has started can finish; the
	 * builder is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (serializer != null && (serializer.isRunning() || serializer.isPending())) {
				serializer.cancelState = CancelState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Log.v(TAG, "onHandleIntent() - action: "+action);
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so a bad filename replaces it with
				// ERROR_LOADING right away.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Radio56353_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(Radio56353_PlaylistManager.EXTRA_MAXAGE_MILLISECS, 24L*60L*60L*1000L); // 24 hours
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Log.v(TAG, "handleLoading: \""+filename+"\", "+maxAgeMillisecs
						+", mCancelled: "+cancelled);
			
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancelled serializer after loading is reported as a cancelled load, in the same
				// way as the cancel flag or a cancelled builder.
				if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {

					// A null result leads to the not-loaded broadcast, which carries whatever
					// status loadPlaylist left.
					if (loadedPlaylist != null) {
						broadcastLoaded(loadedPlaylist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A missing playlist extra ends the intent with ERROR_EXPANDING and an error
				// broadcast that has neither filename nor id.
				final Playlist playlist = intent.getParcelableExtra(Radio56353_PlaylistManager.EXTRA_PLAYLIST);
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.getId();
				
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String saveFilename = intent.getStringExtra(Radio56353_PlaylistManager.EXTRA_FILENAME);
				
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Log.v(TAG, "handleExpanding: \""+saveFilename+"\", mCancelled: "+cancelled);

				Playlist expandedPlaylist = null;
				
				// The cancel flag is checked before any resources are read, so an intent queued
				// after a cancel builds nothing.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						
						// Stored in the field before building, so a cancel arriving on the main
						// thread can call builder.cancel() during build.
						builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
						
						if (builder != null) {
							
							final String[] files 		= resources.getStringArray(filesResId);
							final String[] titles 		= resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes 	= resources.getStringArray(trackTypesResId);
							
							// The original tracks are added before the tracks made from the
							// resource arrays, and title, description and type are copied from the
							// input playlist.
							expandedPlaylist = builder
									.addTracks(playlist.getTracks())
									.setTitle(playlist.getTitle())
									.setDescription(playlist.getDescription())
									.setType(playlist.getType())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							Log.v(TAG, "playlist ID = "+playlist.getId()
									+", activityClassName = "+playlist.getActivityClassName());
							Log.v(TAG, "mPlaylistBuilder ID = "+builder.getId());
							Log.v(TAG, "expandedPlaylist ID = "+expandedPlaylist.getId()
									+", activityClassName = "+playlist.getActivityClassName());
						}
					}
				}

				// A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// The expanded broadcast goes out before any save, so receivers get the
					// playlist even when the later save ends in ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its argument check, or ERROR_SAVING if that
				// check fails.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = intent.getParcelableExtra(Radio56353_PlaylistManager.EXTRA_PLAYLIST);
				final String saveFilename = intent.getStringExtra(Radio56353_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, saveFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel take effect while
	 * onHandleIntent is still busy with an earlier intent; the cancel intent is still passed to
	 * super and reaches the empty branch there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			Log.v(TAG, "onStartCommand() - action: "+action);
			
			if (Radio56353_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.cancelState = CancelState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels the serializer and
				// builder again unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Carries only the filename; the saved playlist itself is not sent.
	 */
	private void broadcastSaved(String filename) {
		Log.v(TAG, "broadcastSaved(), status: "+status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}

	/**
	 * Sends the playlist as a parcelable extra along with the filename it was read from.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Log.v(TAG, "broadcastLoaded(), status: "+status);
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(intent);
		}
	}

	/**
	 * The status may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the load failed.
	 */
	private void broadcastNotLoaded(String filename) {
		Log.v(TAG, "broadcastNotLoaded(), status: "+status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE versus
		// NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}

	/**
	 * Adds the id as its own extra next to the parcelled playlist, matching the PLAYLIST_ID extra
	 * used in error broadcasts.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Log.v(TAG, "broadcastExpanded(), status: "+status);
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			
			sendBroadcast(intent);
		}
	}
}
