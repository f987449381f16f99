/*
 * Runs playlist work in the background, one request at a time on the IntentService worker thread.
 * It loads a saved playlist from a file when the file is fresh enough, expands a playlist with
 * tracks taken from string-array resources (optionally saving the result), and saves a playlist to
 * a file. Each request arrives as an Intent carrying one of the ACTION_ constants plus its EXTRA_
 * values, and each outcome goes back out as a broadcast with a BROADCAST_ action. Progress is a
 * PlaylistStatus that setStatus mirrors into shared preferences, so the static getStatus and
 * is...() helpers can report it to other components. A cancel request is handled in onStartCommand
 * by flagging the current serializer and builder, which the worker then checks.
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

public class Radio56350_PlaylistManager extends IntentService {

	private static final String LOG_TAG = "PlaylistManager";

	/**
	 * onHandleIntent matches actions with equals, so senders must use these exact constants.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_BASE = "com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Shared preferences file in which setStatus stores the status enum name under PREF_STATUS,
	 * for getStatus to read back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev283381.app337041.Radio56350.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel whichever serializer or
	 * builder the worker is using; each load, save or expand replaces the one before.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * In-memory copy of the last status set, used as EXTRA_STATUS by the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio56350_PlaylistManager() {
		super("Radio56350_PlaylistManager");
	}

	// Debug and verbose logging are disabled; the messages are built and discarded.
	private static void LOGD(String message) {
	}

	private static void LOGV(String message) {
	}

	/**
	 * Returns the playlist only when the file loads and its timestamp is within maxAgeMillis. In
	 * every other case it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING;
	 * if the serializer was cancelled or failed, the status is left as it was. Example: a
	 * timestamp 1000 ms old with the one-day default is fresh. A timestamp in the future gives a
	 * negative age and is rejected as stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadSavedPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;
		LOGD("loadSavedPlaylist: \"" + filePath + "\", " + maxAgeMillis);
		LOGV("Checking for playlist: " + filePath);
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filePath);
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					LOGV("mPlaylistSerializer ID = " + playlistSerializer.id);
					long age = now - playlistSerializer.timestamp;
					// A non-positive max age accepts a saved playlist of any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistSerializer.readPlaylist(this);
						LOGV("playlist ID = " + playlist.getId());
						LOGV("Playlist deemed fresh, age: " + age + "ms, loaded: " + filePath);
						setStatus(PlaylistStatus.FRESH);
					} else {
						LOGV("Playlist deemed stale, age: " + age + "ms, rejected: " + filePath);
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				Log.w(LOG_TAG, "File not found, VAVAVOOM: " + filePath); // File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			LOGV("got Status from prefs: " + status);
		}
		return status;
	}

	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		LOGD("savePlaylist(), filename: " + filePath);
		LOGV("playlist: " + playlist);
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			// SAVING must be in place while writing, because onDestroy skips cancelling the
			// serializer in that state.
			setStatus(PlaylistStatus.SAVING);
			LOGV("Saving playlist to: \"" + filePath + "\"");
			playlistSerializer = new PlaylistSerializer(playlist);
			LOGV("playlist ID = " + playlist.getId());
			LOGV("mPlaylistSerializer ID = " + playlistSerializer.id);
			if (playlistSerializer != null) {
				try {
					playlistSerializer.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the persisted status is updated before the caller's next
	 * step, such as a broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first. The file path and playlist ID are
	 * added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistID) {
		LOGD("broadcastError(), status: " + status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they report the last state that any instance
	 * stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a serializer or builder that is still pending or running, but leaves the serializer
	 * alone while the status is SAVING, so that a write in progress can finish.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING)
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			LOGD("onHandleIntent() - action: " + action);
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any checks, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					LOGD("handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled);
					Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and takes precedence over any
					// result. This includes a builder left cancelled by an earlier expand in this
					// instance.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// The broadcast's status tells receivers why nothing was returned, for
						// example STALE or NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					String playlistID = playlist.getId();
					// All four ids default to 0, which is not a valid resource id, so
					// getStringArray below needs every one of these extras.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty path. A null path with the flag
					// set still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					LOGD("handleExpanding: \"" + filePath + "\", mCancelled: " + cancelled);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								String[] filenames = res.getStringArray(fileListResId);
								String[] titles = res.getStringArray(titleListResId);
								String[] descs = res.getStringArray(descListResId);
								String[] trackTypes = res.getStringArray(trackTypeListResId);
								// The expanded playlist keeps the original title, description,
								// image and tracks, and then appends the tracks built from the
								// four resource arrays.
								expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setImage(
										playlist.getImage()).addTracks(playlist.getTracks()).addTracks(filenames, titles, descs, trackTypes).build();
								LOGV("playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
								LOGV("mPlaylistBuilder ID = " + playlistBuilder.getId());
								LOGV("expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
							}
						}
					}

					// A builder cancelled during build takes precedence over its result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The expanded broadcast goes out before saving, so receivers get the
						// playlist even if the save then fails and sets ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filePath);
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
				// savePlaylist sets SAVING again itself; setting it here marks the request as
				// started even if the extras are missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(intent.getParcelableExtra(EXTRA_PLAYLIST),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued. Handling cancel
	 * here lets it reach work already running on the worker instead of waiting in the queue behind
	 * it. The cancel intent is still queued by super and is then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			LOGD("onStartCommand() - action: " + action);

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

	/**
	 * Sends the expanded playlist together with its ID; a null playlist sends nothing.
	 */
	private void broadcastExpanded(Playlist playlist) {
		LOGD("broadcastExpanded(), status: " + status);
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	/**
	 * Sends the loaded playlist with the file name it was read from; a null playlist sends
	 * nothing.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		LOGD("broadcastLoaded(), status: " + status);
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		LOGD("broadcastNotLoaded(), status: " + status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Carries only the file name, not the playlist that was saved.
	 */
	private void broadcastSaved(String filename) {
		LOGD("broadcastSaved(), status: " + status);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
