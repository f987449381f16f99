/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist from a file,
 * expanding a playlist into tracks from string-array resources (optionally saving the result), and
 * saving a playlist. Each outcome is reported by broadcast. Each step's status is kept both in a
 * field and in SharedPreferences, so other components can poll it through the static helpers at
 * the end. Cancellation arrives through onStartCommand on the main thread while onHandleIntent may
 * still be working, so the flag and the serializer and builder fields are volatile and are checked
 * again after each job returns.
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

public class Radio56351_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus. The broadcast methods put status.name() into their
	 * intents, so every path must set the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * A signal to cancel any pending playlist loading or saving.
	 */
	private volatile boolean cancelled;

	/*
	 * Playlist objects used to save, load or expand, depending on the action
	 */
	private volatile PlaylistSerializer serializer;
	/**
	 * Like serializer, this field is written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy. Each load, save or expand replaces it, so only the most recent
	 * object is cancelled.
	 */
	private volatile PlaylistBuilder builder;
	
	/**
	 * IntentService uses this string as the name of its worker thread.
	 */
	public Radio56351_PlaylistManager() {
		super("Radio56351_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can act on
		// a job that onHandleIntent is still running rather than waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.serializer != null) {
					serializer.cancelState = CancelState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, so the write can
		// finish. A pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (serializer != null && (serializer.isPending() || serializer.isRunning())) {
				this.serializer.cancelState = CancelState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread and dispatched by action string.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
				/*
				 * Do not load playlists older than one day by default.
				 */
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					/* 
					 * Load playlist already saved on the device
					 */
					final Playlist savedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, which is then discarded. If no playlist came back, the NOT_LOADED
					// broadcast carries the status left by loadSavedPlaylist: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the serializer was cancelled or failed
					// without throwing.
					if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
						/*
						 * Broadcast Loading Cancelled message
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (savedPlaylist != null) {
						// The status is already FRESH here, because loadSavedPlaylist set it.
						broadcastLoaded(savedPlaylist, filename);
					} else {
						/* 
						 * No usable saved playlist was found.
						 */
						broadcastNotLoaded(filename);
					}
				} else {
					/*
					 * The filename is invalid, which is an error.
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.EXPAND".equals(action)) {
				/*
				 * Get raw playlist resources and expand them
				 */
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist intentPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
				if (intentPlaylist != null) {
					final String playlistId = intentPlaylist.getId();
					// Each of the four resource ids defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this test, so
					// saving is attempted, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If a cancel arrived before the builder was created, the job returns at once
					// and no resources are read.
					if (cancelled) {
						/*
						 * Broadcast Expanding Cancelled message
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, intentPlaylist.getId());
						return;
					} else if (intentPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The new builder is stored in the field before building starts, so a
							// CANCEL during addTracks or build reaches this instance.
							this.builder = new PlaylistBuilder(intentPlaylist.getId(), intentPlaylist.getActivityClassName());
							if (this.builder != null) {
								/*
								 * Read PlaylistItem specifications from resources
								 */
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The title, type, image and extras are copied from the incoming
								// playlist, and the four resource arrays are passed to addTracks.
								expandedPlaylist = this.builder
									.setTitle(intentPlaylist.getTitle())
									.setType(intentPlaylist.getType())
									.setImage(intentPlaylist.getImage())
									.setExtras(intentPlaylist.getExtras())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation is checked after build returns and wins over a non-null result.
					if (builder != null && builder.isCancelled()) {
						/*
						 * Broadcast Expanding Cancelled message
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set and broadcast before any save. The save then moves the
						// status to SAVING, then to SAVED or ERROR_SAVING, and sends its own
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// Without a playlist extra there is no id, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.SAVE".equals(action)) {
				/*
				 * Save an existing playlist
				 */
				setStatus(PlaylistStatus.SAVING);
				// The playlist and filename are not checked here; savePlaylist validates both.
				final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Try to load a saved Playlist
	 * 
	 * @param maxAgeMillis
	 *            Maximum age in milliseconds to deem a playlist "fresh"
	 *            instead of "stale"
	 * @return Playlist
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null unless a fresh playlist was read. The caller tells the cases apart by the
		// status this method leaves.
		Playlist playlist = null;
		this.serializer = new PlaylistSerializer();
		if (this.serializer != null) {
			try {
				// The current time is taken before load, so the age is measured from the moment
				// loading started.
				final long currentTime = System.currentTimeMillis();
				this.serializer.load(this, filename);
				// If the serializer was cancelled or failed without throwing, the playlist stays
				// null and the status stays LOADING.
				if (!serializer.isCancelled() && !serializer.hasFailed()) {
					final long playlistAge = currentTime - this.serializer.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms in the past,
					// the age 90000000 exceeds the limit, so the status is STALE and nothing is
					// read. A future timestamp (negative age) is also stale. A maxAgeMillis of 0
					// or less turns the age check off.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.serializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be set.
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
	 * Try to save a Playlist.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.serializer = new PlaylistSerializer(playlist);
			if (this.serializer != null) {
				try {
					this.serializer.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
					return;
				}
				// Reached only when save returned without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Store the current status in instance variable and push it to shared
	 * preferences so Activities can access it
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		/*
		 * Persist the new status to SharedPreferences so the UI components can
		 * access it
		 */
		final SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				final String keyStatus = "STATUS";
				editor.putString(keyStatus, status.name());
				// commit writes synchronously, so the new status is readable through loadStatus
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Use a Broadcast to let any UI components know that the playlist has been loaded
	 * 
	 * @param playlist 
	 * @param filename
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * Use a Broadcast to let any UI components know that the playlist has NOT been loaded
	 * 
	 * @param filename
	 */
	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers why nothing was loaded.
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Use a Broadcast to let any UI components know that the playlist has been saved
	 * 
	 * @param filename
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Use a Broadcast to let any UI components know that the playlist has been expanded
	 * 
	 * @param playlist 
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			// The id is also sent as a plain string extra, so receivers can read it without
			// reading the playlist extra.
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
			sendBroadcast(intent);
		}
	}

	/**
	 * Use a Broadcast to let any UI components know that an error or a cancellation occurred
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra separates cancellation (CANCELLED_*) from failure (ERROR_*), since both
		// use the same ERROR action.
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a constant of PlaylistStatus.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		// EXPANDING also counts as saving, so during an expand both isLoading and isSaving return
		// true.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

}
