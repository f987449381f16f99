/*
 * Runs playlist loading, expanding and saving as queued background work, chosen by the intent
 * action, and reports each outcome through broadcasts. onHandleIntent dispatches on the action.
 * LOAD reads a serialized playlist file and rejects it when it is older than a maximum age. EXPAND
 * builds a fuller playlist from four string-array resources and can then save it. SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static query methods can report progress to other components without binding
 * to the service. CANCEL is intercepted in onStartCommand so it can flag and cancel the serializer
 * and builder while a job is still running.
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

public class Radio56360_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand match these action strings exactly, so senders must build
     * their intents with the same values.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extra keys are shared by incoming intents and outgoing broadcasts; this prefix differs from
     * the action prefix, so callers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev283381.app337041.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST = EXTRA_PREFIX + "PLAYLIST";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Every broadcast below also carries CATEGORY_DEFAULT, and receivers register for these action
     * strings.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * setStatus stores the enum constant's name under this key, and getStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are written on the IntentService worker thread and read on the main thread in
	 * onStartCommand and onDestroy; volatile makes each write visible across those threads.
	 */
	private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio56360_PlaylistManager() {
		super("Radio56360_PlaylistManager");
	}

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;

    /**
     * Returns the deserialized playlist, or null when the file is missing, unreadable or stale, or
     * when the serializer reports cancellation or failure. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING to match; after a cancelled or failed read the status stays as the caller left
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        String s = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs;

        s = "Checking for playlist: " + filename;

        // A new serializer replaces the field on each call, so a CANCEL handled in onStartCommand
        // reaches the serializer of the current job.
        serializer = new PlaylistSerializer();
        if (serializer == null) {
            return null;
        }

        // Load from file
        try {
            // The time is taken before the file is read, so the age is measured from the start of
            // the load.
            final long now = System.currentTimeMillis();
            serializer.load(this, filename);

            if (!serializer.isCancelled() && !serializer.hasFailed()) {
                s = "mPlaylistSerializer ID = " + serializer.id;
                // A max age of zero or less turns the check off. Example: a saved timestamp of
                // 1,000 with now at 90,001,000 gives an age of 90,000,000, which exceeds the
                // default 86,400,000, so the playlist is STALE. A negative age, meaning a
                // timestamp in the future, is rejected as well.
                if (maxAgeMillisecs > 0L) {
                    final long age = now - serializer.timestamp;
                    if (age < 0L || age > maxAgeMillisecs) {
                        s = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = serializer.readPlaylist(this);

                s = "playlist ID = " + playlist.getId();

                s = "Playlist deemed fresh, age: " + (now - serializer.timestamp) + "ms, loaded: " + filename;

                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException x) {
            Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key has never been
     * written; valueOf throws if the stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctxw.getSharedPreferences("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            final String st = "got Status from prefs: " + s;
        }
        return s;
    }

    /**
     * On success, broadcasts BROADCAST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException from save instead ends as ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        String s = "savePlaylist(), filename: " + filename;
        s = "playlist: " + playlist;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so isSavingOrExpanding reports true and onDestroy leaves
        // this serializer uncancelled.
        setStatus(PlaylistStatus.SAVING);

        s = "Saving playlist to: \"" + filename + "\"";

        serializer = new PlaylistSerializer(playlist);
        s = "playlist ID = " + playlist.getId();
        s = "mPlaylistSerializer ID = " + serializer.id;

        if (serializer == null) {
            return;
        }

        try {
            serializer.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            s = "broadcastSaved(), status: " + status;
            final Intent i = new Intent();
            i.setAction(BROADCAST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);

            return;
        } catch (IOException x) {
            x.printStackTrace();
        }

        // Reached only when save throws IOException, because the success path returns
        // above.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(final PlaylistStatus s) {
        // commit() writes the preference synchronously, so a getStatus call made after setStatus
        // returns sees the new value.
        status = s;
        final SharedPreferences sp = getSharedPreferences("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, s.name());
                ed.commit();
            }
        }
    }


    /**
     * The broadcast always includes the current status name; the filename and playlist ID are
     * added only when they are non-null, so receivers must allow those extras to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        String s = "broadcastError(), status: " + status;
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can call them, and they return the last state set even when the service is
     * not running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A serializer under SAVING status is never marked cancelled; any other pending or running
        // serializer or builder is cancelled as the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                serializer != null && (serializer.isPending() || serializer.isRunning()))
                serializer.cancelState = CancelState.CANCELLED;

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so handling CANCEL here
     * lets it act while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
     * still passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            String s = "onStartCommand() - action: " + action;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null)
                    serializer.cancelState = CancelState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // stopSelf() without a start ID stops the service even if other starts are queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    String s = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    s = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading returns and takes precedence, so a
                    // cancelled job ends as CANCELLED_LOADING even when the file was read.
                    if (cancelled ||
                            (serializer != null && serializer.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        s = "broadcastLoaded(), status: " + status;
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (playlist != null)
                            i.putExtra(EXTRA_PLAYLIST, playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    } else {
                        // This branch covers stale, missing and unreadable files; EXTRA_STATUS
                        // tells receivers which case occurred.
                        s = "broadcastNotLoaded(), status: " + status;
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

				String playlistId = playlist.getId();

				// Each resource ID falls back to 0 when its extra is missing, and
				// Resources.getStringArray throws NotFoundException for an ID that does not exist,
				// so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then rejects it as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                s = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                Playlist expandedPlaylist = null;
                // A CANCEL received before this point skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field so that CANCEL or onDestroy can
                        // cancel it while it is building.
                        builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                        if (builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder takes its title, description, image and mode from the
                            // incoming playlist, and its tracks from the four resource arrays,
                            // passed in the order files, titles, descriptions, track types.
                            expandedPlaylist = builder
                                    .setTitle(playlist.getTitle())
                                    .setDescription(playlist.getDescription())
                                    .setImage(playlist.getImage())
                                    .setPlaylistMode(playlist.getPlaylistMode())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                            s = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                            s = "mPlaylistBuilder ID = " + builder.getId();

                            s = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                        }
                    }
                }

                // Builder cancellation takes precedence over any playlist it returned.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    s = "broadcastExpanded(), status: " + status;
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (expandedPlaylist != null) {
                        i.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                    }
                    sendBroadcast(i);

                    // Saving runs only after the EXPANDED broadcast has gone out, so the status
                    // then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
			}
		}
	}

}
