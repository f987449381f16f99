/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a broadcast. Work intents (LOAD, EXPAND, SAVE) are handled one at a time in
 * onHandleIntent, while a CANCEL intent is acted on at once in onStartCommand on the main thread.
 * The serializer and builder fields hold the job in progress so a cancel or onDestroy can reach
 * it. Every status change is also written to shared preferences, so other components can poll
 * progress through the static readStatus helpers without binding. An EXPAND can chain straight
 * into a save of the expanded playlist.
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

public class Radio56364_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile
   * like the other fields. Nothing here clears it, so once set it stays set for the life of this
   * service instance.
   */
  private volatile boolean            cancelled;
  /**
   * Replaced by each load and each save, so a CANCEL always reaches whichever serializer is
   * current.
   */
  private volatile PlaylistSerializer serializer;
  private volatile PlaylistStatus     status;
  /**
   * Created afresh by each expand.
   */
  private volatile PlaylistBuilder    builder;

  public Radio56364_PlaylistManager()
  {
    super("Radio56364_PlaylistManager");
    // Must never be null: broadcastError and broadcastNotLoaded call status.name(), and readStatus
    // reports UNKNOWN the same way when nothing is stored.
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public int onStartCommand(
      final Intent intent,
      final int flags,
      final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // trace messages are built but not logged
      String trace = "onStartCommand() - action: " + action;
      // Handled here rather than in onHandleIntent because work intents run one after another; a
      // cancel queued behind a running load would only arrive after that load had finished.
      // Flagging the serializer and builder directly lets the running job see it.
      if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (serializer != null)
        {
          serializer.cancelState = CancelState.CANCELLED;
        }
        if (builder != null)
          builder.cancel();
        // Once the service stops, onDestroy cancels anything still running.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on, so it gets queued and later reaches onHandleIntent,
    // which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Serves both the SAVE action and the save step after an EXPAND. A null playlist or a null or
   * empty filename gives ERROR_SAVING and an error broadcast without a playlist ID. Success ends
   * in SAVED plus PLAYLIST_SAVED, and an IOException ends in ERROR_SAVING.
   */
  private void savePlaylist(
      final Playlist playlist,
      final String filename)
  {
    String trace = "savePlaylist(), filename: " + filename;
    trace = "playlist: " + playlist;
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    try
    {
      trace = "Saving playlist to: \"" + filename + "\"";
      // Kept in the field so a CANCEL arriving during the write can flag this serializer.
      serializer = new PlaylistSerializer(playlist);
      trace = "playlist ID = " + playlist.getId();
      trace = "mPlaylistSerializer ID = " + serializer.id;
      if (serializer == null)
        return;
      serializer.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastSaved(final String filename)
  {
    String trace = "broadcastSaved(), status: " + status;
    {
      // create a new intent
      final Intent intent = new Intent();

      // add action and category
      intent.setAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // add filename string
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);

      // send broadcast
      sendBroadcast(intent);
    }
  }

  /**
   * The STATUS extra tells receivers which operation failed (ERROR_SAVING, CANCELLED_LOADING and
   * so on), so every caller sets the status before calling this.
   */
  private void broadcastError(
      final String filename,
      final String playlistId)
  {
    String trace = "broadcastError(), status: " + status;
    {
      // create a new intent
      final Intent intent = new Intent();

      // add action and category
      intent.setAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // add status name
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
      {
        // add filename string
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
        // add playlistId
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      // send broadcast
      sendBroadcast(intent);
    }
  }

  /**
   * Sends nothing for a null playlist; onHandleIntent calls it only after checking the playlist is
   * non-null.
   */
  private void broadcastLoaded(
      final Playlist playlist,
      final String filename)
  {
    String trace = "broadcastLoaded(), status: " + status;
    if (playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
    }
  }

  /**
   * The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING from loadSavedPlaylist,
   * or still LOADING when the serializer failed without throwing.
   */
  private void broadcastNotLoaded(final String filename)
  {
    String trace = "broadcastNotLoaded(), status: " + status;
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * The ID goes out as a separate extra, so receivers can match the result to their request
   * without unpacking the playlist.
   */
  private void broadcastExpanded(final Playlist playlist)
  {
    String trace = "broadcastExpanded(), status: " + status;
    if (playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
      sendBroadcast(intent);
    }
  }

  /**
   * Field and preferences are updated together. commit() writes synchronously, so readStatus in
   * another component sees the new value as soon as this returns. The enum name is stored so
   * readStatus can turn it back with valueOf.
   */
  private void setStatus(final PlaylistStatus pStatus)
  {
    status = pStatus;

    final SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev283381.app337041.Radio56364.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor edits = prefs.edit();
      if (edits != null)
      {
        edits.putString("STATUS", pStatus.name());
        edits.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left alone so the file write can finish; a running load or expand is
    // cancelled.
    if (status != PlaylistStatus.SAVING && serializer != null && serializer.isRunning())
      serializer.cancelState = CancelState.CANCELLED;
    if (builder != null && builder.isRunning())
      builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      String trace = "onHandleIntent() - action: " + action;
      if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        final long maxAgeMilliseconds = intent.getLongExtra(
            "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          trace = "handleLoading: \"" + filename + "\", " + maxAgeMilliseconds + ", mCancelled: " + cancelled;
          final Playlist playlist = loadSavedPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked before the result, so a playlist that loaded just before a
          // cancel is thrown away and reported as CANCELLED_LOADING.
          if (cancelled || (serializer != null && serializer.isCancelled())
              || (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            broadcastLoaded(playlist, filename);
          }
          else
          {
            broadcastNotLoaded(filename);
          }
        }
      }
      else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          final String playlistId = playlist.getId();
          final int filesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
          // An empty filename turns off saving. A null filename passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
              "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          trace = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
          final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId,
              titlesResId, descriptionResId, typesResId);
          // This checks only the builder. When the cancelled flag stopped expandPlaylist early,
          // that method has already broadcast the cancellation and returned null, and the
          // !cancelled test below keeps a second error from going out.
          if (builder != null && builder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // broadcast expanded playlist and its ID
            setStatus(PlaylistStatus.EXPANDED);
            broadcastExpanded(expandedPlaylist);

            // save playlist?
            if (saveAfterExpanding)
            {
              // Status then moves on from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A missing extra gives null, and casting null succeeds, so savePlaylist reports
        // ERROR_SAVING rather than this line throwing.
        final Parcelable parcelable = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
        final Playlist playlist = (Playlist) parcelable;
        final String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.CANCEL".equals(action))
      {
        // -- we are uninterested in action.CANCEL here.
        // -- we deal with it in onStartCommand()
      }
    }
  }

  // Returns null when cancelled (after broadcasting the cancellation) or when expanding is not possible.
  private Playlist expandPlaylist(
      final Playlist playlist,
      final int filesResId,
      final int titlesResId,
      final int descriptionResId,
      final int typesResId)
  {
    // Checked before any resource work, so a cancel that arrived while this intent was queued
    // costs nothing more.
    if (cancelled)
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.getId());
      return null;
    }
    final Resources resources = getResources();
    if (resources == null)
      return null;
    // Kept in the field before building so a CANCEL or onDestroy can call cancel() on it while
    // tracks are added.
    builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
    if (builder == null)
      return null;
    final String[] files = resources.getStringArray(filesResId);
    final String[] titles = resources.getStringArray(titlesResId);
    final String[] descriptions = resources.getStringArray(descriptionResId);
    final String[] types = resources.getStringArray(typesResId);
    // The title, description, image and current index are copied from the input playlist; the
    // tracks come only from the four resource arrays.
    final Playlist expandedPlaylist = builder.setTitle(playlist.getTitle())
        .setDescription(playlist.getDescription())
        .setImage(playlist.getImage())
        .setPosition(playlist.getCurrentIndex())
        .addTracks(files, titles, descriptions, types)
        .build();
    String trace = "playlist ID = " + playlist.getId() + ", activityClassName = "
        + playlist.getActivityClassName();
    trace = "mPlaylistBuilder ID = " + builder.getId();
    trace = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = "
        + playlist.getActivityClassName();
    return expandedPlaylist;
  }

  /**
   * Returns null when the load fails, is cancelled or finds a stale file. A cancel or a failure
   * without an exception leaves the status at LOADING, and onHandleIntent picks out the cancel
   * case itself.
   */
  private Playlist loadSavedPlaylist(
      final String filename,
      final long maxAgeMilliseconds)
  {
    String trace = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliseconds;
    Playlist playlist = null;
    trace = "Checking for playlist: " + filename;
    serializer = new PlaylistSerializer();
    if (serializer != null)
    {
      try
      {
        // Taken before load() so time spent reading the file is not counted in the age.
        final long then = System.currentTimeMillis();
        serializer.load(this, filename);
        if (!serializer.isCancelled() && !serializer.hasFailed())
        {
          trace = "mPlaylistSerializer ID = " + serializer.id;
          // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before then,
          // age is 90,000,000, over the limit, so the result is STALE and null. A negative age
          // means a timestamp later than now and is rejected too. A maximum of 0 or less turns the
          // check off.
          final long age = then - serializer.timestamp;
          if (maxAgeMilliseconds > 0
              && (age < 0 || age > maxAgeMilliseconds))
          {
            trace = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The playlist is read only after the freshness test passes, so a stale file is never
            // turned into a Playlist.
            playlist = serializer.readPlaylist(this);
            trace = "playlist ID = " + playlist.getId();
            trace = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Lets other components read the last status this service stored, without binding to it. It
   * returns UNKNOWN when the key has never been written.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev283381.app337041.Radio56364.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a constant.
        // setStatus only ever stores PlaylistStatus.name() values.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        String trace = "got Status from prefs: " + status;
      }
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as saving as well, since an expand can go on to save its result.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
