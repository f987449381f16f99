/*
 * Runs playlist work on a background worker thread, one queued intent at a time: loading a saved
 * playlist from a file, expanding a playlist from string-array resources (optionally saving it
 * afterwards), and saving a playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll it through the static readStatus
 * helpers. Every outcome is then announced by a broadcast carrying the playlist, filename, id or
 * status name. Cancel requests are handled at once in onStartCommand, not queued behind other
 * work, by setting shared volatile flags that the worker checks after each step.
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

/*
* Background service that loads, expands and saves playlists.
* The current status is kept in shared preferences and results are reported by broadcast.
*/

public class Radio56359_PlaylistManager extends IntentService {

	static final String TAG = "PlaylistManager";
	static final String SHARED_PREFS_NAME = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager";

	/**
	 * Actions accepted by the service; CANCEL is acted on when it arrives rather than in the
	 * worker queue.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra keys, used both for incoming requests and for outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT to report results; ERROR covers failed and
	 * cancelled work alike.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.ERROR";


	/**
	 * Written on the main thread by onStartCommand and read by the worker thread in
	 * onHandleIntent, hence volatile; once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save, so cancel and onDestroy act only on the most recent
	 * serializer.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string must be a PlaylistStatus
	 * constant name, since Enum.valueOf throws on any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				String msg = "got Status from prefs: " + rc;
			}
		}
		return rc;
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio56359_PlaylistManager() {
		super("Radio56359_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent on one worker thread and queues intents, so a queued
		// CANCEL would only run after the job it is meant to stop; handling it here, before the
		// super call, lets it reach the running serializer or builder.
		if (intent != null) {
			final String action = intent.getAction();
			final String msg = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.cancelState = CancelState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The intent is still passed on to super, so a CANCEL is also queued and later
				// reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String msg = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final String msg2 = "handleLoading: \"" + filename + "\", "
									+ maxAgeMilliSecs + ", mCancelled: " + cancelled;
					final Playlist playlist = loadSavedPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading, because load may finish or be cut
					// short while a CANCEL arrives; a cancelled load never broadcasts a playlist,
					// even when one was read.
					if (cancelled || (serializer != null && serializer.isCancelled())
								  || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(playlist, filename, null);
						} else {
							// The status sent here is whatever loadSavedPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING if the serializer failed
							// without throwing.
							broadcastNotLoaded(filename, status, null);
						}
					}
				} else {
					// Report error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.getId();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so the flag can still be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					final String msg2 = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					Playlist expandedPlaylist = null;
					// A cancel that came in before this job started stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (builder != null) {
								// The four resource ids default to 0 when absent; the arrays are
								// handed together to addTracks, which builds the tracks from them.
								final String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = builder
										.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setPosition(playlist.getCurrentIndex())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();

								String msg3 = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
								msg3 = "mPlaylistBuilder ID = " + builder.getId();
								msg3 = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					// A cancel that arrives during build() is detected through the builder, which
					// this request has just replaced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is broadcast before saving begins, so receivers get the
						// expanded playlist even if the save then fails.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for null or empty input and sets the final status and
				// broadcast itself.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This action is handled by onStartCommand() only
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stop serializer and builder if they're loading stuff or expanding stuff
		// as opposed to writing stuff to disk while saving stuff
		if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
			serializer.cancelState = CancelState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
		String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliSecs;
		Playlist playlist = null;
		msg = "Checking for playlist: " + filename;
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				long currTime = System.currentTimeMillis();
				// The current time is taken before load(), so the time spent reading does not add
				// to the file's age.
				serializer.load(this, filename);
				// If load() marks the serializer cancelled or failed without throwing, the status
				// stays LOADING and null is returned.
				if (!serializer.isCancelled() && !serializer.hasFailed()) {
					msg = "mPlaylistSerializer ID = " + serializer.id;
					long fileAgeMilliSecs = currTime - serializer.timestamp;
					// A maxAge of 0 or less turns the age check off; a negative age, meaning a
					// timestamp later than now, is also treated as stale.
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
						msg = "Playlist deemed stale, age: " + fileAgeMilliSecs + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist; a stale one is still loaded
						// from disk but never read into a playlist.
						playlist = serializer.readPlaylist(this);
						msg = "playlist ID = " + playlist.getId();
						msg = "Playlist deemed fresh, age: " + fileAgeMilliSecs + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is logged as a warning, not as an error, and reported through the
				// NOT_FOUND status.
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is read by broadcastError and broadcastNotLoaded, so each status must be set
		// before the matching broadcast.
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	// Writes the playlist to the given file and reports the result
	private void savePlaylist(Playlist playlist, String filename) {
		String msg = "savePlaylist(), filename: " + filename;
		msg = "playlist: " + playlist;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again here because the expand path reaches this method while the status is still
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			msg = "Saving playlist to: \"" + filename + "\"";
			// Assigning the field means onDestroy sees SAVING and does not cancel this write.
			serializer = new PlaylistSerializer(playlist);
			msg = "playlist ID = " + playlist.getId();
			msg = "mPlaylistSerializer ID = " + serializer.id;
			if (serializer != null) {
				try {
					serializer.save(this, filename);
					// SAVED is stored before the broadcast so a receiver that calls readStatus
					// sees the finished state.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename, null);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Nothing is sent for a null playlist; onHandleIntent calls this only with a non-null one.
	 */
	private void broadcastLoaded(Playlist playlist, String fileName, String message) {
		String msg = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		}
	}

	/**
	 * Takes the status as a parameter, which shadows the field; the caller passes the field's
	 * current value.
	 */
	private void broadcastNotLoaded(String filename, PlaylistStatus status, String message) {
		String msg = "broadcastNotLoaded(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The id is sent as a separate extra as well, so receivers can match a result without
	 * unparceling the playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		String msg = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename, String playlistId) {
		String msg = "broadcastSaved(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The filename and id extras are added only when non-null, so load and save errors carry a
	 * filename and expand errors carry a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		String msg = "broadcastError(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

}
