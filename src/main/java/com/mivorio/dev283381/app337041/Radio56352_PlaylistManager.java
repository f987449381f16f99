/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the intent action. Load reads a serialized
 * playlist and checks its age. Expand builds a full playlist from a header playlist plus four
 * string-array resource IDs, and may then save it. Save writes a given playlist. Each step records
 * its status both in mStatus and in a private SharedPreferences entry "STATUS", so the static
 * isLoading, isExpanding and isSaving checks can read it from any context, while cancel requests
 * are handled in onStartCommand, which reaches the running job's serializer or builder.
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

public class Radio56352_PlaylistManager extends IntentService {

	/**************************************************************************
	 * Class initialization
	 **************************************************************************/

	public static final String TAG = "PlaylistManager";

	/**
	 * Shared by every broadcast and action name and by the preferences file name, which is this
	 * prefix plus "PlaylistManager".
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev283381.app337041.Radio56352.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev283381.app337041.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = BROADCAST_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = BROADCAST_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = BROADCAST_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = BROADCAST_PREFIX + "PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	/**************************************************************************
	 * Private members
	 **************************************************************************/

	private volatile boolean mCancelled;
	/**
	 * Last status passed to setStatus, so it always matches the "STATUS" preference written by
	 * this instance; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Serializer and builder of the current or most recent job, volatile because the worker thread
	 * assigns them while onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	private volatile PlaylistBuilder mPlaylistBuilder;

	/**************************************************************************
	 * Static methods
	 **************************************************************************/

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving, so an expand job makes both
		// checks true.
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**************************************************************************
	 * Private helper methods
	 **************************************************************************/

	private void savePlaylist(Playlist playlist, String filename) {

		Log.v(TAG, "savePlaylist(), filename: " + filename);
		Log.v(TAG, "playlist: " + playlist);

		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast without a playlist ID.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);

		Log.d(TAG, "Saving playlist to: \"" + filename + "\"");

		mPlaylistSerializer = new PlaylistSerializer(playlist);
		Log.v(TAG, "playlist ID = " + playlist.getId());
		Log.v(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);

		if (mPlaylistSerializer == null) {
			return;
		}

        try {
            mPlaylistSerializer.save(this, filename);
            // setStatus commits before the broadcast goes out, so a receiver that calls readStatus
            // already sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            Log.v(TAG, "broadcastSaved(), status: " + mStatus);
            // Broadcast message(s)
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
	/**
	 * Returns a playlist only when it is fresh; otherwise null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING. Example with maxAgeMillis 86400000: a file stamped one hour ago has age
	 * 3600000 and is FRESH; one stamped 25 hours ago has age 90000000 and is STALE. A timestamp in
	 * the future gives a negative age and is STALE. A maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Log.d(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis);

		Playlist playlist = null;
		Log.d(TAG, "Checking for playlist: " + filename);
		
		mPlaylistSerializer = new PlaylistSerializer();
		if (mPlaylistSerializer != null) {
			try {
                // Taken before load so that the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();

				mPlaylistSerializer.load(this, filename);
				if ((mPlaylistSerializer.isCancelled()) ||
					(mPlaylistSerializer.hasFailed())) {

					// No status is set on this path, so the status stays LOADING as set by
					// onHandleIntent.
					return null;
				}
				Log.v(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
				long age = now - mPlaylistSerializer.timestamp;
				if (maxAgeMillis <= 0L || ((age >= 0L) && (age <= maxAgeMillis))) {
				    playlist = mPlaylistSerializer.readPlaylist(this);
                    Log.v(TAG, "playlist ID = " + playlist.getId());
                    Log.d(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    Log.d(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
                    setStatus(PlaylistStatus.STALE);
                }
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass and would otherwise be reported as ERROR_LOADING.
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Sends the current mStatus, so callers set the failure status first; filename and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Log.v(TAG, "broadcastError(), status: " + mStatus);
		// Broadcast message(s)
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a string that is not a constant name, but only setStatus writes this entry, and it writes
	 * enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(BROADCAST_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			Log.v(TAG, "got Status from prefs: " + status);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is visible to readStatus before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**************************************************************************
	 * IntentService methods
	 **************************************************************************/
	
	/**
	 * Constructor - required for any service
	 */
	public Radio56352_PlaylistManager() {
		super("Radio56352_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Log.v(TAG, "onHandleIntent() - action: " + action);

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {
				Log.d(TAG, "handleLoading: \"" + filename + "\", " + maxAgeMilliSecs + ", mCancelled: " + mCancelled);

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked first, so even a playlist that was read successfully is
				// reported as CANCELLED_LOADING once a cancel has arrived.
				if ((mCancelled == true) ||
					((mPlaylistSerializer != null) && (mPlaylistSerializer.isCancelled())) ||
					((mPlaylistBuilder != null) && (mPlaylistBuilder.isCancelled()))) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				
				} else if (playlist != null) {
					Log.v(TAG, "broadcastLoaded(), status: " + mStatus);
					if (playlist != null) {
						// Broadcast message(s)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when loading yielded null: the status sent is STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the serializer failed.
					Log.v(TAG, "broadcastNotLoaded(), status: " + mStatus);
					// Broadcast message(s)
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				}
			}
		
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// a playlist header
			final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);

			final Playlist expandedPlaylist;
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;

			final String filename;
			final boolean saveAfterExpanding;

			if (playlist != null) {
				// the ID is used in the broadcasts
				final String playlistId = playlist.getId();
				
				// A missing extra gives 0, which is not a valid resource ID, so getStringArray
				// throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
				// Filename
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename keeps the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Log.d(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled);

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the build entirely.
				if (mCancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
		
				} else if (playlist != null) {
					// otherwise create the playlists
					Resources resources = getResources();
					if (resources == null) {
		
						expandedPlaylist = null;
		
					} else {
						// Now create the playlists from the resources
						mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
						if (mPlaylistBuilder == null) {
							expandedPlaylist = null;
		
						} else {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the header's title, description, image and type, then adds
							// one track per entry of the four parallel string arrays.
							expandedPlaylist = mPlaylistBuilder
								.setTitle(playlist.getTitle())
								.setDescription(playlist.getDescription()).setImage(playlist.getImage())
								.setType(playlist.getType())
								.addTracks(files, titles, descriptions, trackTypes)
								.build();

							Log.v(TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
							Log.v(TAG, "mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
							Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
						}
					}
				} else {
					expandedPlaylist = null;
				}
				// A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if ((mPlaylistBuilder != null) && (mPlaylistBuilder.isCancelled() == true)) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {
					// EXPANDED is set and broadcast before the optional save. The save then moves
					// the status on to SAVING and then SAVED or ERROR_SAVING, with its own second
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					Log.v(TAG, "broadcastExpanded(), status: " + mStatus);
					if (expandedPlaylist != null) {
						// Broadcast message(s)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						this.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No header playlist was supplied, so there is no ID to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or ERROR_SAVING, so this only marks the request
			// before the extras are read.
			setStatus(PlaylistStatus.SAVING);

			// a built playlist
			final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);

			// Filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			Log.v(TAG, "onStartCommand() - action: " + action);

			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistSerializer != null) {
					mPlaylistSerializer.cancelState = CancelState.CANCELLED;
				}
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				// Stops the service, which leads to onDestroy and its own cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistSerializer != null) &&
			(mPlaylistSerializer.isRunning() == true)) {
				
			mPlaylistSerializer.cancelState = CancelState.CANCELLED;
		}
		if ((mPlaylistBuilder != null) &&
			(mPlaylistBuilder.isRunning() == true)) {
				
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}
}
