/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. onHandleIntent dispatches on the intent action:
 * load reads a saved playlist through PlaylistSerializer and rejects it when older than a maximum
 * age, expand builds a full playlist from four string-array resources through PlaylistBuilder and
 * may then save it, and save writes a playlist through the serializer. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * progress through the static helpers. A cancel action is handled in onStartCommand, ahead of the
 * queue, and cancels the current serializer and builder.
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

public class Radio56362_PlaylistManager extends IntentService {

	/**
	 * The name given to the superclass is used by IntentService to name its worker thread.
	 */
	public Radio56362_PlaylistManager() {
		super("Radio56362_PlaylistManager");
	}

	/**
	 * Name of the preferences file that setStatus writes and the static status queries read; both
	 * sides must use the same name.
	 */
	private static final String prefsName = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager";

	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread. Nothing in this class resets cancelled to false, so once set it
	 * stays set for this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each holds the most recent serializer or builder, replaced on every load, save or expand, so
	 * that cancel and onDestroy can reach the operation in progress.
	 */
	private volatile PlaylistSerializer playlistSerializer = null;
	private volatile PlaylistBuilder playlistBuilder = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the serializer is left alone so a save under way can finish;
		// a pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistSerializer != null) {
			if (playlistSerializer.isPending() || playlistSerializer.isRunning())
				playlistSerializer.cancelState = CancelState.CANCELLED;
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Reads the status of the PlaylistManager from shared preferences.
	 * @param context	The context from whence the query is made.
	 * @return		The current status of the PlaylistManager.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been written yet to the preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both queries return
		// true during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Keeps the status of the PlaylistManager and writes it to shared
	 * preferences.
	 * @param status	The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of broadcasts; the preferences copy serves the static
		// queries from other components.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Refers to when the manager has decided to stop processing,
	 * not the start command that instructed it to stop.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio56362_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation stopped, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistID)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must act here rather than in onHandleIntent, because the worker thread is
			// busy with the running request and would only reach the cancel intent after it
			// finished.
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
		// The superclass still queues the intent, including a cancel; onHandleIntent ignores it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day: 86,400 seconds times 1000, which
				// is 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SECS_PER_DAY * 1000);
				if (filename != null && !"".equals(filename)) {
					// load the playlist
					Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes precedence over any
					// playlist read. The builder checked here may be left over from an earlier
					// expand by this same instance.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// broadcast the loaded playlist
						broadcastLoaded(playlist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					// A null or empty filename ends the load at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (unexpandedPlaylist != null) {
					String playlistID = unexpandedPlaylist.getId();
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building entirely and returns
					// after reporting the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					} else {
						// expand the playlist
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder =
									new PlaylistBuilder(unexpandedPlaylist.getId(),
											unexpandedPlaylist.getActivityClassName());
							if (playlistBuilder != null) {
								// The four arrays are passed to addTracks together as parallel
								// lists of file references, titles, descriptions and track types.
								final String[] fileRefs =
									resources.getStringArray(filesResID);
								final String[] trackTitles =
									resources.getStringArray(titlesResID);
								final String[] trackDescriptions =
									resources.getStringArray(descriptionsResID);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResID);
								// Title, repeat mode, playlist mode and current position are
								// carried over from the unexpanded playlist; only the tracks come
								// from resources.
								expandedPlaylist = playlistBuilder
										.setTitle(unexpandedPlaylist.getTitle())
										.setRepeatMode(unexpandedPlaylist.getRepeatMode())
										.setPlaylistMode(unexpandedPlaylist.getPlaylistMode())
										.setPosition(unexpandedPlaylist.getCurrentIndex())
										.addTracks(fileRefs, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled build is reported as CANCELLED_EXPANDING even when build
					// returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						// The expanded broadcast goes out first; the optional save then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING, each with its own
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast the expanded playlist
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after validating its arguments, or ERROR_SAVING
				// if the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// has already been done by onStartCommand
			}
		}
	}

	private Playlist loadSavedPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Replacing the field lets a cancel reach this load through cancelState.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The time is taken before load. The age is now minus timestamp. For example, a
				// file saved 2 hours ago has an age of 7,200,000 ms, which is within the one-day
				// default and counts as FRESH.
				long modifTime = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				// If the load was cancelled or had an error, the status stays LOADING and null is
				// returned.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					// age of the saved playlist
					modifTime -= playlistSerializer.timestamp;
					// A maxAge of zero or less accepts any age. A negative age, meaning timestamp
					// lies after now, counts as STALE.
					if (maxAge <= 0L || (modifTime > -1L && modifTime <= maxAge)) {
						// With the default one-day limit, a file saved 25 hours earlier has an age
						// of 90,000,000 ms, which exceeds 86,400,000, so it is marked STALE and
						// null is returned.
						playlist = playlistSerializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to give NOT_FOUND instead of ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Validation runs before any serializer is created, so a bad request leaves the previous
		// serializer in the field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistSerializer = new PlaylistSerializer(playlist);
		if (null != playlistSerializer) {
			try {
				playlistSerializer.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls isSaving sees
				// false.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcast the loaded playlist.
	 * @param playlist The recreated playlist.
	 * @param filename The file that was loaded to create it, if any.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		// A null playlist sends nothing; onHandleIntent calls this only after checking for null.
		if (null != playlist) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Say that no playlist could be recreated.
	 */
	private void broadcastNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING after a failed load.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast a message that the playlist has been expanded.
	 * @param expandedPlaylist The playlist that was expanded.
	 */
	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (null != expandedPlaylist) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
			// The id is sent as its own extra as well, under the same key broadcastError uses, so
			// receivers can match success and failure to one playlist.
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Let them know the playlist has been saved.
	 * @param filename  The name of the file.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}


	/**
	 * Actions of the broadcasts this service sends; each carries CATEGORY_DEFAULT, so receiver
	 * filters must accept that category.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.ERROR";
	//
	static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.CANCEL";
	//
	static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
	// 
	private final static long SECS_PER_DAY = 24 * 60 * 60;
}
