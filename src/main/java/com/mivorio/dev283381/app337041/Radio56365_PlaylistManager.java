/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a broadcast. Each request moves a status through states such as LOADING, FRESH,
 * STALE or SAVED. That status is kept both in a field and in shared preferences, so other
 * components can read it through the static getters without binding to the service. A cancel
 * request is caught on the main thread in onStartCommand, which flags the shared cancelled field
 * and the current serializer and builder; the worker checks those flags after each long step. An
 * expand request can chain into a save.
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

public class Radio56365_PlaylistManager extends IntentService {

	public static final String BROADCAST_PREFIX =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.";
	
	public static final String ACTION_LOAD =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_PREFIX =
			"com.mivorio.dev283381.app337041.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST =
			EXTRA_PREFIX + "PLAYLIST";
	
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFS_FILE_NAME =
			"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread. status starts as UNKNOWN and changes only through
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These hold the helper of the request now running, or of an earlier one, since nothing clears
	 * them when a request ends.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Once set, cancelled stays true for the rest of this service instance, because nothing resets
	 * it.
	 */
	private volatile boolean cancelled;

	public Radio56365_PlaylistManager() {
		super("Radio56365_PlaylistManager");
	}
	
	/**
	 * Serves every failed or cancelled request. The status extra carries the current status name,
	 * such as ERROR_SAVING or CANCELLED_LOADING, so receivers can tell which step failed. The
	 * filename and id extras are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Flags helpers that are still pending or running when the service is torn down. The
	 * serializer is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING
				&& playlistSerializer != null
				&& (playlistSerializer.isPending()
						|| playlistSerializer.isRunning())) {
			playlistSerializer.cancelState = CancelState.CANCELLED;
		}
		if(playlistBuilder != null
				&& (playlistBuilder.isPending()
						|| playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why a cancel can reach work
	 * already running on the worker. The intent still goes to super, so the cancel is also queued
	 * and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistSerializer != null) {
					playlistSerializer.cancelState = CancelState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Asks the system to stop the service; onDestroy then repeats the
				// pending-or-running cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread for one queued intent at a time, so only one request changes
	 * status at any moment.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. A
				// value of zero or less turns off the age check in loadSavedPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadSavedPlaylist(
							filename,
							maxAgeMillis);
					// Cancellation is checked after loading and takes priority over a loaded
					// playlist. A null result without cancellation covers STALE, NOT_FOUND,
					// ERROR_LOADING and a failed load that leaves status at LOADING. All of these
					// are sent as not-loaded with that status attached.
					if(cancelled || (playlistSerializer != null
								&& playlistSerializer.isCancelled())
							|| (playlistBuilder != null
								&& playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.getId();
					// Each of the four ids must name a string-array resource, because all four
					// arrays are read with getStringArray before the build.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);;
					int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = "".equals(filename)
							? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else	if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							playlistBuilder = new PlaylistBuilder(
									playlist.getId(),
									playlist.getActivityClassName());
							if(playlistBuilder != null) {
								String[] fileList = res.getStringArray(fileListResId);
								String[] trackTitleList = res.getStringArray(trackTitleListResId);
								String[] trackDescList = res.getStringArray(trackDescListResId);
								String[] trackTypeList = res.getStringArray(trackTypeListResId);
								// Title, description and existing tracks come from the incoming
								// playlist. Its current index is set before the four parallel
								// resource arrays add more tracks.
								expandedPlaylist = playlistBuilder
										.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.addTracks(playlist.getTracks())
										.setPosition(playlist.getCurrentIndex())
										.addTracks(fileList,
												trackTitleList,
												trackDescList,
												trackTypeList)
										.build();
							}
						}
					}
					// Checking the builder's flag here catches a cancel that arrived during
					// build(). A null result without cancellation becomes ERROR_EXPANDING.
					if(playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The save runs only after the expanded broadcast, so listeners receive
						// the expanded playlist even if the later save fails.
						if(saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Shared by ACTION_SAVE and by save-after-expand. A missing playlist or a null or empty
	 * filename gives ERROR_SAVING. Otherwise a new serializer writes the playlist, and the result
	 * is reported as SAVED or, on IOException, ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistSerializer = new PlaylistSerializer(playlist);
			if(playlistSerializer != null) {
				try {
					playlistSerializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns the stored playlist only when the load ended without cancel or failure and the data
	 * is young enough. Every other path returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged on cancel or failure.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistSerializer = new PlaylistSerializer();
		if(playlistSerializer != null) {
			try {
				long beforeTimestamp = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if(!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					// Age is measured from the moment before the read began. Example: a timestamp
					// 90,000,000 ms before beforeTimestamp, with the 86,400,000 ms default, gives
					// STALE. A timestamp later than beforeTimestamp gives a negative age and is
					// also STALE.
					long pltAge = beforeTimestamp - playlistSerializer.timestamp;
					if(maxAgeMillis > 0
							&& (pltAge < 0 || pltAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistSerializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is logged as a warning instead of a stack trace and gets its own
				// NOT_FOUND status.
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
	 * Writes the status to the field, which the broadcasts read, and to private shared
	 * preferences. commit is synchronous, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus mStatus) {
		status = mStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_KEY_STATUS, mStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading; isSaving does the same, so during expansion both return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the value last written by setStatus. With no stored key, or no preferences, the result
	 * is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE_NAME, 0);
		if(prefs != null) {
			if(prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								PREF_KEY_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Carries the playlist together with the filename it was read from; a null playlist sends
	 * nothing.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells why nothing was loaded, for example STALE or NOT_FOUND.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * The id is also sent on its own, in the same extra the error broadcast uses for expand
	 * failures.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Carries only the filename; the saved playlist itself is not attached.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

}
