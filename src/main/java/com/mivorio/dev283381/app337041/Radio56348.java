/*
 * Shows the station playlist as a list and drives playback through AudioService, which it binds to
 * and commands with startService intents built from the service's action strings. The playlist
 * comes from the Radio56348_PlaylistManager service, which the activity asks to load, expand or
 * save. The results return as broadcasts to the playlist receiver, which installs the new playlist
 * here and in the service. onStart binds and registers three receivers, and onStop saves, unbinds
 * and unregisters them. Those receivers write straight into package-level fields such as seekBar,
 * timeText, progressIndicator, statusText and playlist.
 */
package com.mivorio.dev283381.app337041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio files that represent available stations.
 */
public class Radio56348 extends SherlockListActivity implements View.OnClickListener {
  /**
   * Holds -1 until onCreate fills it from ActionBarHelper; onStart, the share texts and the title
   * fallback use it.
   */
  int themeColor = -1;

  /**
   * Reloaded from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created on first use by showMessage and reused afterwards, so every message goes through this
   * one Toast object.
   */
  private Toast toast = null;

  private Radio56348$AudioServiceReceiver audioServiceReceiver;

  private Radio56348$SetRingtoneReceiver ringtoneReceiver;

  private Radio56348$PlaylistManagerReceiver playlistReceiver;

  /** Flag indicating whether we have called bind on the service. */
  boolean serviceBound = false;

  /** Flag indicating we've requested a bind but haven't received the callback yet. */
  private boolean bindRequested = false;

  /**
   * The playback service; onDestroy clears it. Every use here is guarded by a null check or by
   * isPlayingPlaylist, which is false without it.
   */
  AudioService audioService;

  /**
   * These three flags gate both the ringtone, notification and alarm entries of the context menu
   * and their handlers; each starts false.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  /**
   * Gates the share entry of the context menu and its handler.
   */
  private boolean shareAllowed = true;

  /**
   * When false, onCreateOptionsMenu removes the share action instead of setting up its provider.
   */
  private boolean shareEnabled = false;

  boolean extraFeatureEnabled = false;

  /**
   * The item whose track info is being fetched or shown. It is set before showDialog(3), read by
   * onPrepareDialog, and saved in the bundle while non-null.
   */
  AudioItem trackInfoItem;

  /**
   * Posts the track-info fallback and failure notifiers from onPrepareDialog.
   */
  private final Handler uiHandler = new Handler();

  /**
   * The running track-info task, kept so onDestroy can cancel it.
   */
  TrackInfoTask currentTask;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private TextView trackTitleView;

  /**
   * The service receiver also writes this field; onStop drops it so it is looked up again later.
   */
  SeekBar seekBar;

  TextView timeText;

  /**
   * Posted on timeText one second after refreshPlaybackUi, but only while the service is playing.
   */
  Runnable timeUpdater = new ProgressUpdater(this);

  /**
   * True when the resource arrays describe an expandable playlist. It decides whether the playlist
   * goes through the manager service and whether onRestart reloads it, and it is saved in the
   * bundle.
   */
  private boolean playlistExpandable;

  /**
   * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this
   * is false.
   */
  private boolean refreshNeeded;

  private MenuItem refreshMenuItem;

  boolean showingTrackInfo;

  private boolean retainingConfig;

  /**
   * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can show
   * the spinner once the item is created; it is saved in the bundle.
   */
  private boolean refreshInProgress;

  /**
   * List scroll state from the bundle, applied once in onResume and then cleared.
   */
  private Parcelable listState;

  private View trackInfoView;

  /**
   * Scroll offset of the track info dialog, saved while the dialog shows and read back in
   * onCreate.
   */
  int trackInfoScrollY;

  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;

  boolean audioCacheBound;

  AudioCacheService audioCacheService;

  /**
   * The last text passed to setTrackTitle. The receivers compare it with the no_track string, and
   * it is saved in the bundle and reapplied in onCreate.
   */
  String statusText;

  private ServiceConnection audioServiceConnection = new RadioPlayerConnection(this);

  private ServiceConnection audioCacheConnection = new RadioCacheConnection(this);

  private ImageView albumArtView;

  /**
   * Drives the blink of the time text while paused; the service receiver starts and stops it.
   */
  ProgressController progressIndicator = new ProgressController(new BlinkTask(this));

  /**
   * The local copy of the stations. The playlist receiver replaces it on each load or expand, and
   * it is handed to the service on play.
   */
  Playlist playlist;

  private CacheRefreshTask loadTask;

  /**
   * Added to a list position to turn it into a playlist index in the click, context menu and
   * selection handlers.
   */
  private int indexOffset;

  /**
   * Builds the "listening to" text for an item. With a title, the non-empty artist, album and year
   * follow in parentheses and a sharable uri is appended. For example, title "A" with artist "B"
   * and year "C" gives "A (B, C)". Without a title the uri alone is used. An item with neither, or
   * a null item, passes an empty string to the template.
   */
  private String describeItem(AudioItem item) {
    // Describe which station it is (title and descriptions).
    String desc = "";
    if (item != null) {
      desc = item.getTitle();
      if ((desc == null) || desc.length() == 0) {
        // Without a title the uri is used on its own, with no artist, album or year and no second
        // copy of the uri.
        desc = item.getUri(); // no title - use the uri
        if (desc == null || desc.length() == 0) {
          desc = "";
        } else {
          desc = item.getUri();
        }
      } else {
        // Append the artist, album and year after the title if they exist.
        String desc1 = item.getArtist();
        String desc2 = item.getAlbum();
        String desc3 = item.getYear();

        boolean hasShort = (desc1 != null) && (desc1.length() > 0);
        boolean hasMedium = (desc2 != null) && (desc2.length() > 0);
        boolean hasLong = (desc3 != null) && (desc3.length() > 0);
        // Only the present parts are joined with ", ", so title "A" with only album "D" gives "A
        // (D)".
        if (hasShort || hasMedium || hasLong) {
          desc = desc + " (";
          if (hasShort) {
            desc = desc + desc1;
            if (hasMedium) {
              desc = desc + ", " + desc2;
            }
            if (hasLong) {
              desc = desc + ", " + desc3;
            }
          } else if (hasMedium) {
            desc = desc + desc2;
            if (hasLong) {
              desc = desc + ", " + desc3;
            }
          } else if (hasLong) {
            desc = desc + desc3;
          }
          desc = desc + ")";
        }
        // A shareable uri is appended after one space, following the parenthesised details when
        // there are any.
        if (item.hasShareableUri()) {
          if (desc.length() > 0) {
            desc += " ";
          }
          desc += item.getUri();
        }
      }
    }
    // An empty description returns an empty string without filling the listening_to template,
    // which lets callers fall back to the activity title.
    return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
  }

  /**
   * Asks SetRingtoneService to install the track at the playlist position as the given sound type.
   * Each failed check ends in a toast: external storage must be mounted, the playlist and a valid
   * item must exist, and live streams are refused.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.getType().isLiveStream()) {
            Toast
                .makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else {
            final TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);

            // A device whose phone type is NONE may not take a ringtone, though notification and
            // alarm sounds still go ahead; a missing TelephonyManager counts as allowed.
            boolean allowed;
            if (null == telephonyManager) {
              allowed = true;
            } else {
              final int phoneType = telephonyManager.getPhoneType();
              if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                allowed = false;
              } else {
                allowed = true;
              }
            }
            if (!allowed && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              // Can't set the ringtone. Only notification sound and alarm sound allowed.
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              // The service gets the item, the playlist folder and the type; the ringtone receiver
              // is registered for its RINGTONE_SET and ERROR broadcasts.
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
              i.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                  playlist.getFolder());
              i.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(i);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Can't set the ringtone. No external storage available.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Send service request to load the playlist.
   * 
   * @param maxAge the maximum age of the saved data in milliseconds
   */
  private void requestPlaylistLoad(long maxAge) {
    // The playlist receiver handles PLAYLIST_LOADED by installing the playlist, and handles
    // PLAYLIST_NOT_LOADED by calling expandPlaylist. The file name matches the one expandPlaylist
    // and savePlaylist use.
    Intent i = new Intent("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.LOAD",
        null, this, Radio56348_PlaylistManager.class);
    i.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
        "Radio56348_playlist.json");
    i.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  void setupList(ListView lv) {
    // A null list view leaves both the adapter and the scroll position untouched.
    if (null != lv) {
      // Setup the list.
      if (getListAdapter() == null) {
        // The first call creates the adapter; later calls hand the new playlist to the existing
        // adapter.
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56348));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the scroll position of the list from preferences.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      // listIndex and listTop come from savePlaybackState, so the first visible row and its pixel
      // offset return after a reload. Both default to 0, the top of the list.
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        int listTop = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
    }
  }

  /**
   * Sets the mode on both the local playlist and the service's playlist, which may be different
   * objects, and stores its name under PLAYLIST_MODE in the AudioActivity preferences file. The
   * toast appears only for a non-empty message.
   */
  private void applyPlaylistMode(PlaylistMode mode, String toastMessage) {
    // Set the playlist mode for the local playlist.
    if (playlist != null) {
      playlist.setPlaylistMode(mode);
    }

    // Set the playlist mode for the service playlist.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);
    }

    // Save the new mode if possible.
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
    if (null != prefs) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (null != toastMessage && toastMessage.length() > 0) {
      showMessage(toastMessage);
    }
  }

  /**
   * Sets the repeat mode through the service and on the local playlist, and stores its name under
   * REPEAT_MODE. The onClick repeat cycle reads the current mode back through PodcastPreferences.
   */
  private void applyRepeatMode(RepeatMode mode, String toastMessage) {
    // Set the repeat mode for the service playlist.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    // Set the repeat mode for the local playlist.
    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }

    // Save the new mode if possible.
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
    if (null != prefs) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (null != toastMessage && toastMessage.length() > 0) {
      showMessage(toastMessage);
    }
  }

  private void showMessage(String message) {
    if (null != message && message.length() > 0) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
   * holds this playlist, so playback of another playlist shows play. The buttons are looked up
   * again whenever their fields are null.
   */
  void updatePlayPauseVisibility(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns true if a cached copy of the given uri exists.
   */
  boolean isCached(String uri) {
    // False without a cache service or with an empty uri; otherwise true only if a file exists at
    // the path the cache service gives for the uri.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Makes the position current, hands the whole playlist to the service and starts the service
   * with TRACK_INDEX. If not yet bound, it binds with the same intent; otherwise it refreshes the
   * screen at once.
   */
  private void playTrack(int position) {
    // Make the selected track the current one.
    if (this.playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Start playing the track if it's valid.
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    // The item is read from the adapter, so setupList must have run first; a null item at that
    // position starts nothing.
    if (item != null) {
      if (audioService != null) {
        // Hand the playlist to the service.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);
        // Notify the service to start streaming.
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
        startService(intent);
        // refreshPlaybackUi sets the title only while this view is null, so clearing it makes the
        // next refresh rewrite the title from the service's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
          // Setting bindRequested keeps onStart from binding a second time while this bind is
          // pending.
          bindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the service, keeping the service's current track selected.
   */
  void updateServicePlaylist(Playlist newList) {
    // If the service holds a different instance that is not the same playlist, the service is left
    // untouched. If it holds a different instance of the same playlist, the now-playing item is
    // located in newList, first by item and then by uri, so the selection carries over after a
    // reload. If it already holds the activity's own tracks, no index matching is done.
    if (audioService != null && newList != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newList)) {
            return;
          }
          // Make sure the service's now-playing index persists to the new playlist's data.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item.
          // Otherwise the item is looked up in newList, first by item and then by uri: a station
          // that moved from index 4 to 2 in a reload gives 2. A failed lookup gives -1, which is
          // checked by isValidIndex before use.
          if ((serviceIndex == -1)
              || !AudioItem.isSame(servicePlaylist.getItem(serviceIndex),
                  audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              serviceIndex = newList.indexOf(serviceItem);
              if (serviceIndex == -1) {
                serviceIndex = newList.indexOfUri(serviceItem.getUri());
              }
            } else {
              serviceIndex = -1;
            }
          }

          if (newList.isValidIndex(serviceIndex)) {
            newList.setCurrentIndex(serviceIndex);
          }
        }
        // The new list takes the service's playback state whenever the service had a playlist.
        newList.setPlaybackState(audioService.getState());
      }
      // This is reached when the service had no playlist, held this playlist's tracks, or held the
      // same playlist; the service then switches to newList and refreshes.
      audioService.setPlaylist(newList);
      audioService.refresh();
    }
  }

  /**
   * Looks the time view up again after it was dropped; a layout without it skips the text.
   */
  void setTimeText(String text) {
    if (timeText == null) {
      timeText = (TextView) findViewById(R.id.time_current);
    }
    if (timeText != null) {
      timeText.setText(text);
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Sets the track title. Saves the text in a field for later use.
   */
  void setTrackTitle(String text) {
    statusText = text;
    // The view is looked up again after playTrack or onStop clear it.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager service to expand the playlist and save it afterwards.
   */
  final void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.EXPAND", null, this,
        Radio56348_PlaylistManager.class);

    // The request playlist carries only the id, modes and owner; the tracks come from the four
    // resource arrays. Its repeat mode is OFF here, but the playlist receiver reapplies the saved
    // repeat mode when PLAYLIST_EXPANDED arrives.
    Playlist p = new PlaylistBuilder(this).setId("Radio56348/radio_playlist_337041_283381_56348")
        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(currentPlaylistMode())
        .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
    if (p != null) {
      expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", p);
      expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio56348_track_files);
      expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio56348_track_titles);
      expandIntent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio56348_track_descriptions);
      expandIntent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio56348_track_types);
      expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
          "Radio56348_playlist.json");
      expandIntent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      // The spinner stays until the playlist receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status, or until onStop hides it.
      showRefreshIndicator();
    } else {
      // The playlist could not be expanded. Set up the list in case it is not already.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      setupList(getListView());
    }
  }

  final PlaylistMode currentPlaylistMode() {
    // The local variable starts null, so the chain always runs: the local playlist's mode comes
    // first, then the service's, then SEQUENTIAL when neither exists.
    PlaylistMode playlistMode = null;

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.getPlaylistMode();
      } else if (audioService != null) {
        playlistMode = audioService.getPlaylistMode();
      } else {
        playlistMode = PlaylistMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private void savePlaybackState() {
    // Save the scroll position and player state for the next time we're opened.
    int index = getListView().getFirstVisiblePosition();
    // The first visible row and its view's top pixel are stored; the offset is 0 when the list has
    // no rows. setupList feeds both values back to setSelectionFromTop.
    View vscroll = getListView().getChildAt(0);
    int top = (vscroll == null) ? 0 : vscroll.getTop();

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        if (null != playlist) {
          editor.putString("playerState", playlist.getPlaybackState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  final boolean isPlayingPlaylist() {
    // False whenever the service or the local playlist is missing; otherwise it tells whether the
    // service's playlist is the same playlist. The service receiver and refreshPlaybackUi act only
    // when this is true.
    boolean ret = false;
    // Are we playing the playlist or are we playing in single-play mode?
    if (audioService != null) {
      if (playlist != null) {
        ret = playlist.isSamePlaylist(audioService.getPlaylist());
      }
    }
    return ret;
  }

  /**
   * Create an intent to share the currently playing song.
   * 
   * @return the intent
   */
  private Intent createShareIntent() {
    String text = "";
    // While the service has a current track, the text is its now-playing text plus any shareable
    // uri; an empty text or the no_track string is left out. Otherwise a selected playlist item is
    // described through describeItem.
    if ((audioService != null) && audioService.hasCurrentTrack()) {
      final String nowPlaying = audioService.getNowPlayingText();
      if (nowPlaying != null && (nowPlaying.length() > 0)
          && !nowPlaying.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, nowPlaying);
      }
      final AudioItem item = audioService.getCurrentItem();
      if (null != item && item.hasShareableUri()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += item.getUri();
      }
    } else {
      // Not playing a track. If one has been selected, share it.
      if (null != playlist && playlist.getCurrentIndex() != -1) {
        text = describeItem(playlist.getCurrentItem());
      }
    }

    // With nothing to describe, the share text names the activity title instead.
    if (text.length() == 0) {
      // just say what show is playing
      text = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
    }

    // Send it
    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_TEXT, text);
    return i;
  }

  private void showRefreshIndicator() {
    // With no refresh item yet, only refreshInProgress is set, and onCreateOptionsMenu calls back
    // here once the item exists.
    if (null != refreshMenuItem) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  final void hideRefreshIndicator() {
    // Also clears the pending request, so a later onCreateOptionsMenu will not bring the spinner
    // back.
    if (null != refreshMenuItem) {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  /**
   * Update UI to update status text and seekbar.
   */
  final void refreshPlaybackUi() {
    // Does nothing unless the service is playing this playlist. A position of -1, or no current
    // track, shows 0:00.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (null == trackTitleView) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        // The time updater is posted one second later only while playing, and only if setTimeText
        // found the time view.
        if (audioService.isPlaying()) {
          if (null != timeText) {
            timeText.postDelayed(timeUpdater, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseVisibility(audioService.isPlaying());
    }
  }

  final void savePlaylist() {
    // Sends the current playlist under the same file name that requestPlaylistLoad reads; the
    // PLAYLIST_SAVED reply needs no action.
    Intent saveIntent = new Intent(
        "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.action.SAVE", null, this,
        Radio56348_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
        "Radio56348_playlist.json");
    saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
    startService(saveIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The tracker hears of the back press before the default handling finishes the activity.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (null != v) {
      final int id = v.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and starts the current index, or 0 without a
        // playlist. Unlike playTrack, it does not bind.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          int playPosition = 0;
          if (playlist != null) {
            playPosition = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playPosition);
          intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (null != audioService) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, the service moves to the previous or next track.
        // Otherwise only the local selection moves and the rows redraw, with nothing played.
        if (isPlayingPlaylist()) {
          Intent i = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        // Toggle shuffle mode.
        if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches it back to
          // SEQUENTIAL.
          applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        } else {
          applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        }
      } else if (id == R.id.indicator_repeat_box) {
        // Cycle through the repeat modes.
        RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);
        // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        switch (repeatMode) {
        case OFF:
          applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled;
    // onCreateContextMenu stores the list position as the item id and the action as the group id,
    // so indexOffset is added here to reach the playlist index. An id of -1 goes to the
    // superclass.
    final int position = item.getItemId();
    if (position != -1) {
      final int pos = position + indexOffset;

      switch (item.getGroupId()) {
      case 1:
        // Set as ringtone.
        if (ringtoneAllowed) {
          setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // Set as notification sound.
        if (notificationAllowed) {
          setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // Set as alarm sound.
        if (alarmAllowed) {
          setAsSound(pos, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4:
        // Share the selected track.
        if (shareAllowed) {
          // The share text comes from describeItem, with the activity title as fallback; no intent
          // is sent if the playlist or item is missing.
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              // Build the text to send.
              String text = describeItem(audioItem);
              if (text.length() == 0) {
                // just say what show is playing
                text = getString(R.string.listening_to,
                    ActionBarHelper.getActivityTitle(this, themeColor));
              }
              // Send it
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (null != intent) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        // Show the track info.
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(pos);
          if (null != audioItem) {
            audioItem.getType().isLiveStream();
            // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
            // pick and start the fetch task.
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        // Download into the cache and play afterwards.
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(pos);
          if (null != audioItem) {
            // Only downloadable, non-live items are fetched. With the cache service bound the call
            // goes to it directly; otherwise an intent with AUTOPLAY true starts the service.
            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                    audioItem.getUri());
                downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
            }
          }
        }
        break;
      case 12:
        // Download into the cache without playing.
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(pos);
          if (null != audioItem) {
            // Same as the group above, but the intent path carries AUTOPLAY false.
            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, false);
              } else {
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                    audioItem.getUri());
                downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;
      case 13:
        // Cancel a running download.
        if (null != playlist && null != audioCacheService) {
          // Cancelling needs the bound cache service; there is no intent path here.
          AudioItem audioItem = playlist.getItem(pos);
          if (null != audioItem) {
            audioCacheService.cancelDownload(audioItem.getUri());
          }
        }
        break;
      case 14:
        // Play a track from the list. This is the same action as clicking it.
        playTrack(pos);
        break;
      case 15:
        playTrack(pos);
        break;
      case 16:
        // Pause the selected track if it is the current one.
        if ((audioService != null) && (null != playlist) && isPlayingPlaylist()
            && playlist.isCurrentIndex(pos)) {
          // Pause and stop act only on the row that is the current index of the playlist the
          // service is playing; other rows are ignored.
          audioService.refresh();
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        // Stop the selected track if it is the current one.
        if ((audioService != null) && (null != playlist) && isPlayingPlaylist()
            && playlist.isCurrentIndex(pos)) {
          audioService.refresh();
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // Reset the saved playback position of the track.
        if ((audioService != null) && (null != playlist)) {
          boolean changed;
          // On the current track the service rewinds and the cached progress is set to 0. On other
          // tracks only the cached progress is reset, which needs the cache service. Rows redraw
          // only when something changed.
          if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            // Reset to time:0.
            audioService.rewind();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(pos), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
            changed = true;
          } else {
            changed = false;
          }
          if (changed) {
            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Remove the track from the cache.
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(pos);
          if (null != audioItem) {
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(audioItem.getUri());
            } else {
              Intent deleteIntent = new Intent(
                  "com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this,
                  AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                  audioItem.getUri());
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        // Unknown groups go to the superclass and skip setting handled.
        return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);
    // The controls stub is filled with the radio layout; if inflation yields no view, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (null == inflated) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    if (themeColor == -1) {
      themeColor = ActionBarHelper.getThemeStyle(this);
    }
    ActionBar abar = getSupportActionBar();
    if (abar != null) {
      ActionBarHelper.setHomeEnabled(abar, false);
      ActionBarHelper.applyTheme(abar, themeColor);
    }

    // Get access to the ListView.
    ListView lv = getListView();
    // Long presses on rows open the menu built in onCreateContextMenu.
    registerForContextMenu(lv);

    View v2 = findViewById(R.id.background_frosting);
    if (null != v2) {
      v2.setBackgroundColor(0x7f333333);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A track info fetch counts as pending if an item was being fetched or the dialog was
      // showing.
      trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restore the progress indicators on the Refresh menu item.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

      // See if the playlist can be refreshed etc.
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // When the manager is idle, an expandable playlist is loaded through it, while a plain one is
    // built straight from resources and listed at once. While the manager is busy, its broadcasts
    // bring the playlist instead.
    if (!Radio56348_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check for the existence of expanded files.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio56348_track_types,
          R.array.Radio56348_track_files);

      if (playlistExpandable) {
        // Load the playlist via the PlaylistManager service.
        refreshNeeded = true;
        // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, but it is 0 while track
        // info is showing or pending.
        requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        // No expanded playlists. Build the playlist from the resources.
        playlist = new PlaylistBuilder(this)
            .setId("Radio56348/radio_playlist_337041_283381_56348")
            .addTracks(this, R.array.Radio56348_track_files, R.array.Radio56348_track_titles,
                R.array.Radio56348_track_descriptions, R.array.Radio56348_track_types)
            .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(currentPlaylistMode())
            .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        setupList(lv);
      }

    } else {
      // On a recreate, the bundle has already restored these flags, so they are recomputed only on
      // a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio56348_track_types,
            R.array.Radio56348_track_files);
        refreshNeeded = playlistExpandable;
      }
      // The playlist is being loaded or expanded. Start the progress indicator if it is expanding.
      if (Radio56348_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onCreate(this);
    AppHelper.init(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Position + indexOffset is the index to the track.
    int pos = info.position + indexOffset;
    // Rows outside the playlist, or any row when there is no playlist, get no entries beyond the
    // superclass's.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (null != item) {
        menu.setHeaderTitle(item.getTitle());
        // Item ids carry info.position without the offset, so onContextItemSelected adds
        // indexOffset itself; track info is offered only when the item exists.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case 0:
      // About dialog.
      dialog = DialogFactory.create(this);
      break;
    case 2:
      // Show a dialog with information about the selected track.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState can read
      // its scroll offset.
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClickResetListener(this))
          .setOnCancelListener(new CancelResetListener(this)).create();
      break;
    case 3:
      // Let the user know we're getting the info.
      ProgressDialog progressDialog = new ProgressDialog(this);
      // Dialog 3 only shows a waiting message. Preparing it in onPrepareDialog starts the fetch,
      // and cancelling it goes to CancelLoadingListener.
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new CancelLoadingListener(this));
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (null != shareMenuItem) {
        // The share intent is built once here, when the menu is created, from whatever the service
        // plays at that moment.
        ShareActionProvider sharer = (ShareActionProvider) shareMenuItem.getActionProvider();
        sharer.setShareHistoryFileName("share_history.xml");

        Intent myShareIntent = createShareIntent();
        sharer.setShareIntent(myShareIntent);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // Get the refresh menuitem if needed so we can update it.
    if (refreshNeeded) {
      // The refresh item is kept only when refreshNeeded is true; a spinner requested before the
      // menu existed is shown now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    super.onDestroy();

    AudioService service = audioService;
    // The running track info task is cancelled, and the album art view's drawables and reference
    // are released.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (albumArtView != null) {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    final int pos = position + indexOffset;
    // Negative indices after adding indexOffset are ignored; any other click plays the row through
    // playTrack.
    if (pos >= 0) {
      playTrack(pos);
    }
    super.onListItemClick(l, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    // Stop sends the service's stop action whether or not the service plays this playlist.
    if (id == R.id.stop) {
      // Stop the playback.
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
            this.audioService.getClass());
        this.startService(intent);
      }

    } else if (id == R.id.refresh) {
      // Force the playlist to be reloaded. Start by saving the playback state.
      savePlaybackState();
      // Expand the playlist again.
      expandPlaylist();

    } else if (id == R.id.share) {
      // The menu share item builds a fresh intent each time it is chosen, unlike the provider set
      // up at menu creation.
      startActivity(createShareIntent());
    } else if (id == R.id.shuffle_mode_on) {
      applyPlaylistMode(PlaylistMode.SHUFFLE, null);
      // Shuffle items report unhandled so that ActionBarHelper, and then the superclass, still see
      // them.
      handled = false;
    } else if (id == R.id.shuffle_mode_off) {
      applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
    } else if (id == R.id.repeat_mode_off) {
      // Repeat items count as handled only with a playlist; without one they fall through to
      // ActionBarHelper and the mode is not changed.
      handled = playlist != null;
      if (handled) {
        applyRepeatMode(RepeatMode.OFF, null);
      }
    } else if (id == R.id.repeat_mode_single) {
      handled = playlist != null;
      if (handled) {
        applyRepeatMode(RepeatMode.ONE_TRACK, null);
      }
    } else if (id == R.id.repeat_mode_all) {
      handled = playlist != null;
      if (handled) {
        applyRepeatMode(RepeatMode.ALL_TRACKS, null);
      }
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else {
      handled = false;
    }
    if (!handled) {
      handled = ActionBarHelper.handleOptionsItem(this, item);
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    ActivityTracker.pauseSession();
    ActivityTracker.onPause(this);

    super.onPause();

    // Each pause records the scroll position and playback state that setupList later restores.
    savePlaybackState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Dialog 2 is filled only while showingTrackInfo is true. Each of artist, album, year,
      // shoutcast and description shows its heading, line and text only when non-empty, and an
      // empty title shows the no-title string.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          View divider1 = trackInfoView.findViewById(R.id.artist_heading);
          View divider2 = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (divider1 != null) {
              divider1.setVisibility(View.VISIBLE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (divider1 != null) {
              divider1.setVisibility(View.GONE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          divider1 = trackInfoView.findViewById(R.id.album_heading);
          divider2 = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
            if (divider1 != null) {
              divider1.setVisibility(View.VISIBLE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (divider1 != null) {
              divider1.setVisibility(View.GONE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          divider1 = trackInfoView.findViewById(R.id.year_heading);
          divider2 = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
            if (divider1 != null) {
              divider1.setVisibility(View.VISIBLE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (divider1 != null) {
              divider1.setVisibility(View.GONE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (divider1 != null) {
              divider1.setVisibility(View.VISIBLE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (divider1 != null) {
              divider1.setVisibility(View.GONE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          divider1 = trackInfoView.findViewById(R.id.description_heading);
          divider2 = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (divider1 != null) {
              divider1.setVisibility(View.VISIBLE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (null != scrollView) {
                // The scroll is posted, so it runs later on the UI thread, after the description
                // text is set.
                scrollView.post(new ScrollRunnable(this, scrollView));
              }
            }
          } else {
            if (divider1 != null) {
              divider1.setVisibility(View.GONE);
            }
            if (divider2 != null) {
              divider2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

        }
      }
    } else if (id == 3) {
      AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        // Live streams read metadata from the uri through DownloadTask2, while other items read
        // their info from an asset or a file. Each task is stored in currentTask so onDestroy can
        // cancel it.
        if (audioItem.getType().isLiveStream()) {
          trackInfoItem = audioItem;
          RadioMetadataCallback2 callback = new RadioMetadataCallback2(this, audioItem);
          DownloadTask2 downloadTask = new DownloadTask2(callback);
          currentTask = downloadTask;
          downloadTask.execute(new String[] { audioItem.getUri() });
        } else {
          trackInfoItem = audioItem;
          RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(callback);
            currentTask = assetTask;
            try {
              String resourceFile = audioItem.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // A non-empty playlist folder prefixes the asset path, so folder "radio" and uri
              // "a.mp3" open "radio/a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + resourceFile
                  : resourceFile;
              // Read the track info from the asset file.
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              // If the asset cannot be opened, the task never starts; the state is cleared and a
              // fallback is posted to the UI thread.
              e.printStackTrace();
              currentTask = null;
              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new RadioTrackInfoFallback(this, audioItem));
              }
            }
          } else {
            FileTask fileTask = new FileTask(callback);
            currentTask = fileTask;
            fileTask.execute(new String[] { audioItem.getUri() });
          }
        }
      } else {
        if (uiHandler != null) {
          // With no item, the failure notifier is posted rather than run inline.
          uiHandler.post(new TrackInfoFailedNotifier(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // If the playlist is refreshed make sure that's handled.
    if (playlistExpandable) {
      ActivityTracker.restartSession();
      // EXPANDED leads to a fresh expand, and SAVED to a load that accepts data up to a day old;
      // any other status does nothing.
      PlaylistStatus status = Radio56348_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Just reload it since it's already been expanded.
        requestPlaylistLoad(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      // The saved list state is applied once and then cleared.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause clears the flag.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the list state for scrolling.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    // The keys written here are the ones onCreate and onRestoreInstanceState read back.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    // Save the state of the present track info dialog if requested.
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      // Find the view since the dialog might be shown.
      if (trackInfoView != null) {
        View v = trackInfoView.findViewById(R.id.scrollview);
        if (v != null) {
          // The scroll offset is taken only while the dialog shows; otherwise no TrackInfoScrollY
          // entry is written.
          trackInfoScrollY = v.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the state of the progress indicators on the refresh menu item.
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);

    // Save the fact whether the playlist can be refreshed or not.
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    ActivityTracker.onStart(this);

    ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service if not already bound.
    if (!serviceBound && !bindRequested) {
      // bindRequested keeps a second onStart from binding again before the first bind completes;
      // onStop clears both flags.
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null. onStop unregisters it
    // and resets the field, so each start registers it once.
    if (audioServiceReceiver == null) {
      // Create the filter for intents sent by the service.
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the broadcast receiver to handle requests from the service.
      audioServiceReceiver = new Radio56348$AudioServiceReceiver(this);

      // Register the receiver to receive intents sent from the service.
      if (audioServiceReceiver != null) {
        this.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Radio56348$SetRingtoneReceiver(this);
      if (null != ringtoneReceiver) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Radio56348$PlaylistManagerReceiver(this);
      if (null != playlistReceiver) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // The screen is synced with the service state once the receivers are in place.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Request the playlist to be saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !(Radio56348_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    // Unbind from the service if necessary.
    if (serviceBound || bindRequested) {
      // The connection is unbound even if only a bind was requested; clearing both flags lets the
      // next onStart bind again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister the receiver that handles messages from the service.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Release view references since we'll set new ones on start as necessary.
    trackTitleView = null;
    seekBar = null;

    // Stop the progress animation. Any progress indicator status will be saved in the
    // bundle (for the Refresh menu item).
    hideRefreshIndicator();
    ActivityTracker.stopSession();
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }
}
