/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and sends each outcome as a broadcast: loaded, not loaded, expanded, saved or error. Every
 * stage is recorded through setStatus, both in the status field and in private SharedPreferences,
 * so other components can read it with the static getStatus, isLoading, isExpanding and isSaving
 * helpers. A CANCEL intent is handled in onStartCommand on the main thread. It sets the cancelled
 * flag and marks the current serializer and builder cancelled, and the worker checks those marks
 * once loading or expanding returns.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56366_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. onDestroy reads it to decide whether to cancel a
	 * save, and the broadcast methods send its name in the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread; volatile makes the
	 * write visible across threads. This class never clears it, and both the LOAD and EXPAND
	 * branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so that the main thread can call cancel() on it while the worker is still
	 * building.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	public Radio56366_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio56366_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so CANCEL reaches the running work
		// at once instead of waiting behind it in the queue.
		if (intent != null) {

			final String action = intent.getAction();

			String message = "onStartCommand() - action: " + action;

			if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.CANCEL".equals(action)) {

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

		// The superclass queues the intent for onHandleIntent, including CANCEL, which the worker
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		/*
		 * Unless the playlist is being saved, cancel a serializer that is
		 * still at work; always cancel a builder that is still at work.
		 */

		if (status != PlaylistStatus.SAVING && playlistSerializer != null
				&& playlistSerializer.isRunning()) {
			playlistSerializer.cancelState = CancelState.CANCELLED;
		}

		if (playlistBuilder != null
				&& playlistBuilder.isRunning()) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {

		// The field is updated first, so a status broadcast sent later in the same call carries
		// this value.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.Radio56366.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);

		SharedPreferences.Editor editor = null;

		if (prefs != null) {

			editor = prefs.edit();

			if (editor != null) {

				editor.putString("STATUS",
						newStatus.name());

				// commit() writes synchronously, so getStatus sees the new value as soon as this
				// method returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no STATUS key exists. Enum.valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev283381.app337041.Radio56366.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {

				final String statusString = prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusString);

				String message = "got Status from prefs: " + status;
			}
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading, as it does for isSaving as well.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the worker thread. Each branch sets a starting status first, then a final status
	 * before or alongside its broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			String message = "onHandleIntent() - action: " + action;

			if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
				
				// The default of 86400000 ms is 24 hours; loadSavedPlaylist treats a value of zero
				// or less as no age limit.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing filename gives an ERROR broadcast with no FILENAME extra, while an
				// empty one sends the empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				message = "handleLoading: \"" + filename + "\", " + maxAge
						+ ", mCancelled: " + cancelled;

				// loadSavedPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
				// returns null unless the playlist was fresh.
				final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAge);

				// Cancellation is only checked after loading has finished, so a cancelled load
				// still runs to completion and its result is thrown away.
				if (!cancelled && (playlistSerializer == null || !playlistSerializer.isCancelled())
						&& (playlistBuilder == null || !playlistBuilder.isCancelled())) {

					if (loadedPlaylist != null) {

						broadcastLoaded(loadedPlaylist, filename);

					} else {
						// The STATUS extra carries whatever loadSavedPlaylist left in place, which
						// tells receivers why nothing was loaded.
						broadcastNotLoaded(filename);
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Parcelable parcelable = intent
						.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
				final Playlist playlist = (Playlist) parcelable;

				if (playlist != null) {

					final String playlistId = playlist.getId();

					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
					
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
					
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent
							.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");

					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = "".equals(filename) ? false : intent
							.getBooleanExtra(
									"com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					message = "handleExpanding: \"" + filename
							+ "\", mCancelled: " + cancelled;

					Playlist expandedPlaylist = null;

					// The cancel flag is checked before any resources are read, so a cancel that
					// arrived earlier skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {

						final Resources res = getResources();

						if (res != null) {

							// Stored in the field before building, so a CANCEL that arrives during
							// build() can mark it.
							playlistBuilder = new PlaylistBuilder(
									playlist.getId(), playlist.getActivityClassName());

							if (playlistBuilder != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The four resource arrays are handed to addTracks together, as
								// parallel arrays.
								expandedPlaylist = playlistBuilder
										.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setExtras(playlist.getExtras())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();

								message = "playlist ID = " + playlist.getId()
										+ ", activityClassName = " + playlist.getActivityClassName();

								message = "mPlaylistBuilder ID = "
										+ playlistBuilder.getId();

								message = "expandedPlaylist ID = "
										+ expandedPlaylist.getId()
										+ ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}

					// A builder cancellation wins even when build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is broadcast before the optional save, so
						// listeners don't wait for the file write.
						broadcastExpanded(expandedPlaylist);

						if (shouldSave) {
							// Moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
							// EXPANDED is not the final status here.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.SAVE".equals(action)) {

				// Marked SAVING before validation; savePlaylist replaces this with ERROR_SAVING if
				// the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				final Parcelable parcelable = intent
						.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
				final Playlist playlist = (Playlist) parcelable;
				final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.action.CANCEL".equals(action)) {

				// Don't do anything; this is handled in onStartCommand.
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a new serializer and broadcasts SAVED on success, or ERROR with the filename on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		String message = "savePlaylist(), filename: " + filename;
		message = "playlist: " + playlist;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		message = "Saving playlist to: \"" + filename + "\"";
		
		// Kept in the field so that a CANCEL can set its cancelState during the write. onDestroy
		// leaves it alone while the status is SAVING.
		playlistSerializer = new PlaylistSerializer(playlist);

		message = "playlist ID = " + playlist.getId();
		message = "mPlaylistSerializer ID = " + playlistSerializer.id;

		if (playlistSerializer == null)
			return;

		boolean success = true;
		try {
			playlistSerializer.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		// A save that returns without throwing counts as a success here.
		setStatus(success ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);

		if (success) {
			broadcastSaved(filename);
		} else {
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the saved playlist only when the file loads without failure or cancellation and is
	 * not older than maxAge; in every other case it returns null with the reason recorded as the
	 * status.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge) {

		String message = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
		
		Playlist playlist = null;

		message = "Checking for playlist: " + filename;
		
		// A new serializer for each load, stored in the field so that a CANCEL can mark it.
		playlistSerializer = new PlaylistSerializer();

		if (playlistSerializer != null) {

			try {
				// The time is taken before load(), so the measured age leaves out the time spent
				// loading.
				final long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);

				// When the load was cancelled or failed without throwing, no status is set here
				// and the earlier status remains.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {

					message = "mPlaylistSerializer ID = "
							+ playlistSerializer.id;

					final long age = now - playlistSerializer.timestamp;
					// With maxAge 86400000 and a file saved 2 hours ago, age is 7200000, which is
					// fresh. At 25 hours it is stale, and a timestamp in the future gives a
					// negative age, which is also stale.
					final boolean isStale = maxAge > 0 && (age < 0 || age > maxAge);
					
					if (isStale) {
						message = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = playlistSerializer.readPlaylist(this);
						message = "playlist ID = " + playlist.getId();
						message = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// before the general one. A missing file becomes NOT_FOUND rather than an error.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void broadcastLoaded(Playlist loadedPlaylist, String filename) {

		String message = "broadcastLoaded(), status: " + status;

		// No broadcast is sent for a null playlist.
		if (loadedPlaylist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {

		String message = "broadcastSaved(), status: " + status;

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	/**
	 * Always includes the status name, so receivers can tell which stage failed. The filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		String message = "broadcastError(), status: " + status;

		String action = "com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.ERROR";

		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {

		String message = "broadcastNotLoaded(), status: " + status;

		String action = "com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
		// The filename is always added here, even when it is null.
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {

		String message = "broadcastExpanded(), status: " + status;

		String action = "com.mivorio.dev283381.app337041.Radio56366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

		// No broadcast is sent for a null playlist. Receivers get both the playlist and its ID.
		if (expandedPlaylist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

		sendBroadcast(intent);
	}

}
