/*
 * Runs playlist work on a background IntentService thread: loading a saved playlist with a
 * freshness check, expanding a playlist from string-array resources, and saving a playlist to a
 * file. Each job records its progress in a status field that setStatus also writes to shared
 * preferences, so other components can query it through the static getStatus, isExpanding,
 * isLoading and isSaving helpers. Results go out as broadcasts carrying the playlist, the
 * filename, the playlist ID or the status name. Cancellation comes in on the main thread through
 * onStartCommand and reaches the worker thread through the cancelled flag and the serializer and
 * builder fields.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled one at a time by onHandleIntent, except for cancel, which takes
 * effect in onStartCommand before the intent is queued.
 */
public class Radio56358_PlaylistManager extends IntentService {
	private static final String PKG_NAME = "com.mivorio.dev283381.app337041.Radio56358";
	public static final String ACTION_LOAD = PKG_NAME
			+ ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PKG_NAME
			+ ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PKG_NAME
			+ ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PKG_NAME
			+ ".PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PKG_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PKG_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PKG_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PKG_NAME
			+ ".PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The value sent under this key is the PlaylistStatus constant's name() string, not the enum
	 * itself.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev283381.app337041"
			+ ".PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_NOT_FOUND = "File not found, VAVAVOOM: ";
	private static final String PREFS="com.mivorio.dev283381.app337041.Radio56358.PlaylistManager";
	private static final String PREF_STATUS="STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Radio56358_PlaylistManager() {
		super("Radio56358_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a running or pending builder in every case, but cancels the serializer only when the
	 * status is not SAVING, so destroying the service does not interrupt a save in progress.
	 */
	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING && playlistSerializer != null) {
			if (playlistSerializer.isRunning() || playlistSerializer.isPending()) {
				playlistSerializer.cancelState=CancelState.CANCELLED;
			}
		}
		if (playlistBuilder !=null) {
			if (playlistBuilder.isRunning() ||
					playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

 /**
  * CANCEL is handled here so it takes effect at once rather than waiting behind queued jobs; it
  * flags cancellation, cancels whichever serializer and builder are current, and asks the service
  * to stop.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  if(intent!=null){
  	String action = intent.getAction();
  	String msg = "onStartCommand() - action: " + action;
  	if (ACTION_CANCEL.equals(action)) {
  		cancelled=true;
  		if (playlistSerializer !=null) {
  			playlistSerializer.cancelState=CancelState.CANCELLED;
  		}
  		if (playlistBuilder !=null) {
  			playlistBuilder.cancel();
  		}
  		stopSelf();
  	}
  }
  // Every intent, including CANCEL, is still passed on for queuing; onHandleIntent ignores CANCEL.
  return super.onStartCommand(intent, flags, startId);
 }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String msg = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day; loadSavedPlaylist skips the freshness
				// check when the value is zero or negative.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					msg = "handleLoading: \"" + filename + "\", " + maxAge
							+ ", mCancelled: " + cancelled;
					p = loadSavedPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, from the service flag or from
					// either helper, and it takes precedence over a successfully read playlist.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						broadcastLoaded(p, filename);
					} else {
						// The not-loaded broadcast carries whatever status loading left behind,
						// for example STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = intent.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist pExpanded = null;
				String pid = null, filename = null;
				// Resource IDs default to 0 when the extras are absent; the four arrays are passed
				// to addTracks together.
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				if (p != null) {
					pid = p.getId();
					filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs an explicit true extra and a filename that is
					// not empty; a null filename still passes this test, and savePlaylist then
					// reports it as ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					msg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					// A cancel that arrived before expansion began ends the job here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// A new builder replaces the field for each expansion, so a later
							// cancel targets only the current one; it copies the title,
							// description, timestamp and extras from the source playlist.
							playlistBuilder = new PlaylistBuilder(p.getId(),p.getActivityClassName());
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles =  res.getStringArray(titlesResId);
								String[] descriptions =  res.getStringArray(descriptionsResId);
								String[] trackTypes =  res.getStringArray(trackTypesResId);
								pExpanded = playlistBuilder.setTitle(p.getTitle()).setDescription(p.getDescription())
										.setTimestamp(p.getTimestamp()).setExtras(p.getExtras())
										.addTracks(files, titles, descriptions, trackTypes).build();
								msg="playlist ID = "+p.getId()+", activityClassName = "+p.getActivityClassName();
								msg="mPlaylistBuilder ID = "+playlistBuilder.getId();
								msg="expandedPlaylist ID = "+pExpanded.getId()+", activityClassName = "+p.getActivityClassName();
							}
						}
					} 	
					// Builder cancellation is checked first, then whether a playlist was built; a
					// null result counts as ERROR_EXPANDING.
					if (playlistBuilder!=null && playlistBuilder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, pid);
					} else if (pExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(pExpanded);
						// The expanded broadcast is sent before the save, so receivers get the
						// playlist even if saving fails; the save then sends its own saved or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(pExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the stored playlist only when the serializer neither failed nor was cancelled and
	 * the playlist is fresh; every other path returns null with the reason in the status. A
	 * serializer failure that throws nothing leaves the status at LOADING.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge) {
		String msg = "loadSavedPlaylist: \"" + filename + "\", "
				+ maxAge;
		Playlist p = null;
		msg = "Checking for playlist: " + filename;
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			long now = 0, age = 0;
			try {
				now = System.currentTimeMillis();
				playlistSerializer
						.load(this, filename);
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					msg="mPlaylistSerializer ID = "+playlistSerializer.id;
					age = now - playlistSerializer.timestamp;
					// Reject the saved playlist if it is older than maxAge
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						msg = "Playlist deemed stale, age: " + age
										+ "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						// Otherwise, load the playlist as is
						p = playlistSerializer.readPlaylist(this);
						msg="playlist ID = "+p.getId();
						msg = "Playlist deemed fresh, age: " + age
								+ "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w("PlaylistManager", PLAYLIST_NOT_FOUND + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the status from shared preferences rather than from the field, so it works from any
	 * component without a service instance; an absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		SharedPreferences prefs;
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		prefs=cw.getSharedPreferences(PREFS, 0);
		String msg;
		if (prefs!=null &&
				prefs.contains(PREF_STATUS)) {
			// setStatus stores name() strings, so valueOf maps them back to the same constant.
			status=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
			msg="got Status from prefs: "+status;
		}
		return status;
	}

 private void broadcastLoaded(Playlist p, String filename) {
	 String msg="broadcastLoaded(), status: "+status;
	 if (p != null) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST, p);
		i.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}
}

 private void broadcastNotLoaded(String filename) {
	 String msg="broadcastNotLoaded(), status: "+status;
	final Intent i = new Intent();
	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(EXTRA_STATUS, status.name());
	i.putExtra(EXTRA_FILENAME, filename);
	sendBroadcast(i);
}

 private void broadcastExpanded(Playlist p) {
	 String msg="broadcastExpanded(), status: "+status;
	 if (p != null) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST, p);
		i.putExtra(EXTRA_PLAYLIST_ID, p.getId());
		sendBroadcast(i);
	}
}

 /**
  * The filename and playlist ID are added only when they are non-null, so receivers must allow
  * either extra to be missing.
  */
 private void broadcastError(String filename, String pid) {
	 String msg="broadcastError(), status: "+status;
	final Intent i = new Intent();		
	i.setAction(BROADCAST_ERROR);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(EXTRA_STATUS, status.name());
	if (filename!=null) {
		i.putExtra(EXTRA_FILENAME, filename);
	}
	if (pid!=null) {
		i.putExtra(EXTRA_PLAYLIST_ID, pid);
	}
	sendBroadcast(i);
}

/**
 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
 * touching the serializer; otherwise a new serializer replaces the field and its save leads to
 * SAVED or ERROR_SAVING.
 */
private void savePlaylist(Playlist p, String filename) {
	String msg="savePlaylist(), filename: "+filename;
	msg="playlist: "+p;
	if (p==null || filename==null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} else {
		setStatus(PlaylistStatus.SAVING);
		msg="Saving playlist to: \""+filename+"\"";
		playlistSerializer = new PlaylistSerializer(p);
		msg="playlist ID = "+p.getId();
		msg="mPlaylistSerializer ID = "+playlistSerializer.id;
		if (playlistSerializer != null) {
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
 * Updates the field and then the preference; commit writes synchronously, so the stored status
 * matches before the next step or broadcast.
 */
private void setStatus(PlaylistStatus status) {
	this.status=status;
	SharedPreferences prefs;
	prefs=getSharedPreferences(PREFS, 0);
	if (prefs!=null) {	
		SharedPreferences.Editor e=prefs.edit();
		if (e!=null) {
			e.putString(PREF_STATUS, status.name());
			e.commit();
		}
	}
}

private void broadcastSaved(String filename) {
	String msg="broadcastSaved(), status: "+status;
	Intent i=new Intent();
	i.setAction(BROADCAST_PLAYLIST_SAVED);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(EXTRA_FILENAME, filename);
	sendBroadcast(i);
}

static boolean isExpanding(ContextWrapper cw) {
	return getStatus(cw)==PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING also counts as loading here.
 */
static boolean isLoading(ContextWrapper cw) {
	PlaylistStatus status=getStatus(cw);
	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING also counts as saving here, matching the optional save that can follow an expansion.
 */
static boolean isSaving(ContextWrapper cw) {
	PlaylistStatus status=getStatus(cw);
	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
}

}
