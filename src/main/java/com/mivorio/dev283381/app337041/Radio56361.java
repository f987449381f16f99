/*
 * A list screen for one radio playlist. It shows the tracks, binds to AudioService and drives it
 * with start-service intents, and listens through three receivers that read and write its
 * package-visible fields. onCreate either builds the playlist from string-array resources or, when
 * it is expandable, asks the playlist manager to load a cached copy; the manager's replies arrive
 * as broadcasts. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so service-driven updates happen only between the two. Track info, ringtone,
 * share and cache actions run from the list's context menu and dialogs.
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
import android.widget.ListAdapter;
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
 * As the click listener, onClick dispatches the play, pause, stop, prev, next, shuffle and repeat
 * controls by view id.
 */
public class Radio56361 extends SherlockListActivity implements View.OnClickListener {

  /**
   * Stays -1 until onCreate reads the style from ActionBarHelper; it is then reused for theming in
   * onStart and for the fallback share title.
   */
  int themeIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * across recreation and compared with the no-track string by the audio receiver.
   */
  String statusText;

  /**
   * Package-visible so the audio receiver can update them. onStop nulls seekBar, and only the
   * receiver's Stopped case looks it up again. currentTimeView is found lazily in setCurrentTime.
   */
  SeekBar seekBar;
  TextView currentTimeView;
  private TextView trackTitleView;
  private ImageView albumArtView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * True when the track resources describe a playlist the manager can expand. It decides in
   * onCreate between loading and building directly, and it gates saving in onStop and reloading in
   * onRestart.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;

  private View trackInfoView;
  /**
   * Track info dialog state. It is saved in onSaveInstanceState and read back in onCreate so
   * dialog 2 can be refilled after recreation. trackInfoItem is the track whose info is being
   * fetched.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  AudioItem trackInfoItem;
  /**
   * Set in onPrepareDialog when dialog 3 starts a load, and cleared when an asset cannot be opened
   * or in onDestroy.
   */
  TrackInfoTask currentTask;

  /**
   * List scroll state taken from the saved bundle, or by onSaveInstanceState itself. onResume
   * applies it once and then clears it.
   */
  private Parcelable listState;
  /**
   * Added to list positions to get playlist indexes. It is private and keeps its initial 0, so
   * list positions and playlist indexes are equal.
   */
  private int listOffset;

  /**
   * The one toast reused by showToast, so a new message replaces the text of the same toast.
   */
  private Toast toast = null;

  // Whether or not to include options for setting as ringtone, notification
  // sound, and alarm sound
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  // Whether or not to allow user to share a track
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share item, and no ShareActionProvider is set up.
   */
  private boolean shareProviderEnabled = false;

  boolean pendingFlag = false;

  /**
   * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu shows
   * it once the item is found. It is saved across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Whether the refresh menu item is kept. onCreate sets it for expandable playlists.
   */
  private boolean refreshNeeded;

  // Variables for handling audio service
  AudioService audioService;
  private Radio56361$AudioServiceReceiver audioServiceReceiver;
  AudioCacheService audioCacheService;
  private Radio56361$SetRingtoneReceiver setRingtoneReceiver;
  /**
   * onStart binds only when both serviceBound and bindingInProgress are false. onStop unbinds when
   * either is true and then clears both.
   */
  boolean serviceBound = false;
  private boolean bindingInProgress = false;
  boolean cacheEnabled;

  // Current playlist being displayed
  Playlist playlist;

  // Handler for updating UI on main thread
  private final Handler handler = new Handler();

  // ServiceConnection for AudioService
  private ServiceConnection audioConnection = new PlaybackServiceConnection4(this);

  // ServiceConnection for AudioCacheService
  private ServiceConnection cacheConnection = new CacheServiceConnection7(this);

  // Controls the current time display
  ProgressController progressTicker = new ProgressController(new CursorBlinkRunnable(
      this));

  private Radio56361$PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop when set.
   */
  private PlaylistCacheRefreshTaskAlt loadTask;
  TrackInfoLoader trackInfoLoader;

  // Track position updater
  Runnable positionUpdater = new ProgressUpdateRunnable4(this);

  /**
   * Set in onRetainNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;

  /**
   * Build the "listening to" text for a track: the title followed by album, artist
   * and year in parentheses when available, or the track's URI when there is no
   * title.
   * 
   * @param track
   * @return
   */
  private String buildTitle(final AudioItem track) {
    String title = "";

    if (track != null) {
      title = track.getTitle();
      // With no title, the URI alone is used, with no album, artist or year and no second copy of
      // the URI. An empty URI gives an empty title.
      if (title == null || title.length() <= 0) {
        title = track.getUri();
        if (title == null || title.length() <= 0) {
          title = "";
        } else {
          title = track.getUri();
        }
      } else {
        String artistAlbum;
        final String album = track.getAlbum();
        final String artist = track.getArtist();
        final String year = track.getYear();
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // Example: title Song with album A and year 1999 gives Song (A, 1999). Title Song with
        // only artist B gives Song (B). With no album, artist or year, the title stands alone.
        if (hasAlbum || hasArtist || hasYear) {
          artistAlbum = title + " (";
          if (hasAlbum) {
            artistAlbum += album;
            if (hasArtist) {
              artistAlbum += ", " + artist;
            }
            if (hasYear) {
              artistAlbum += ", " + year;
            }
          } else if (hasArtist) {
            artistAlbum += artist;
            if (hasYear) {
              artistAlbum += ", " + year;
            }
          } else if (hasYear) {
            artistAlbum += year;
          }
          artistAlbum += ")";
        } else {
          artistAlbum = title;
        }
        // A shareable URI is appended after a space, e.g. Song (B) followed by a space and the
        // URI.
        if (track.hasShareableUri()) {
          if (artistAlbum.length() > 0)
            artistAlbum += " ";
          artistAlbum += track.getUri();
        }
        title = artistAlbum;
      }
    }

    // The result always goes through the listening_to format string, even for a null track, which
    // formats an empty title.
    return getString(R.string.listening_to, title);
  }

  /**
   * Set a playlist item as the specified type of ringtone.
   * <p>
   * Only shows a message if external storage is not mounted or the track is a live
   * stream.
   * 
   * @param itemIndex
   * @param ringtoneType
   */
  private void setAsRingtone(final int itemIndex, final int ringtoneType) {
    AudioItem item = null;

    // If SD card is not available, can't write ringtone file
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          // Make sure this is not a live stream
          if (item.getType().isLiveStream()) {
            // Live streams are refused because there is no finite file to set as a sound.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            // Ringtones can't be set on devices without a phone
            final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // noPhone is false when the telephony service is unavailable, so only PHONE_TYPE_NONE
            // blocks a ringtone. Notification and alarm sounds are allowed on any device.
            final boolean noPhone = telephony != null
                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (!noPhone
                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              // Kick off a service to set the ringtone
              final Intent intent = new Intent(this, SetRingtoneService.class);
              // The item, the playlist folder and the type travel to SetRingtoneService as extras.
              // Its result comes back as a broadcast to the ringtone receiver.
              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
                  item);
              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
                  playlist.getFolder());
              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // getTypeName is called here too, so an unknown ringtoneType throws IllegalArgumentException
      // instead of showing the toast.
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Start loading the file specified for the radio station.
   * 
   * @param maxAgeMillis
   *          Maximum age of playlist file before it is considered too old to use. 0
   *          means always load the playlist.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    //  Start intent to kick off playlist manager
    final Intent intent = new Intent(
        "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.LOAD", null, this,
        Radio56361_PlaylistManager.class);
    // The manager's replies come back as broadcasts: LOADED replaces the playlist, and NOT_LOADED
    // makes the receiver call expandPlaylist.
    intent.putExtra(
        "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56361_playlist.json");
    // onCreate passes 0 when track info was being shown or fetched. Otherwise onCreate and
    // onRestart pass 86400000 ms, which is 24 hours.
    intent.putExtra(
        "com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Create a new track list adapter for tracks in the playlist.
   */
  void updateListAdapter(final ListView list) {
    if (list != null) {
      // Set list adapter for track list
      ListAdapter adapter = getListAdapter();
      // The first call creates the PlaylistAdapter; later calls only swap its playlist, so the
      // list keeps one adapter. The cast assumes any existing adapter is a PlaylistAdapter.
      if (adapter == null) {
        adapter = new PlaylistAdapter(this, playlist,
            R.layout.audio_list_row_radio56361);
        setListAdapter(adapter);
      } else {
        final PlaylistAdapter trackAdapter = (PlaylistAdapter)adapter;
        if (trackAdapter != null) {
          trackAdapter.setPlaylist(playlist);
        }
      }
      // Re-select current item
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // listIndex and listTop come from saveListPosition in this activity's private preferences.
        // Defaults of 0 scroll to the top.
        final int index = prefs.getInt("listIndex", 0);
        final int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
    }
  }

  /**
   * Hand the playlist to the audio service, keeping the service's current track and
   * state when the service is playing the same playlist.
   * 
   * @param activity
   * @param playlist
   */
  static void syncPlaylistWithService(final Radio56361 activity, final Playlist playlist) {
    // Nothing happens without a bound service or a playlist.
    if (activity.audioService != null && playlist != null) {
      final Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // This compares with activity.playlist rather than the argument. The receivers pass
        // activity.playlist, so both are the same object.
        if (!servicePlaylist.matches(activity.playlist)) {
          // Make sure activity playlist is the same as playlist for current service
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            // A service playing a different playlist is left alone; the return skips setPlaylist
            // and refresh.
            return;
          }
          // Make sure service track is same one as selected for activity
          int trackPosition = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when the item at it is the service's current item.
          // Otherwise that item is found in the new playlist, first with indexOf and then by URI.
          // Example: the service says index 4, but its current item is found at index 2 of the new
          // playlist, so 2 is used.
          if (trackPosition == -1
              || !AudioItem.isSame(servicePlaylist.getItem(trackPosition),
                  activity.audioService.getCurrentItem())) {
            // Find service track in new playlist to get position in activity's version
            final AudioItem trackItem = activity.audioService.getCurrentItem();
            trackPosition = trackItem != null ? playlist.indexOf(trackItem) : -1;
            if (trackPosition == -1) {
              // Search by link
              trackPosition = trackItem != null ? playlist.indexOfUri(trackItem.getUri()) : -1;
            }
          }
          // A position of -1 or out of range leaves the new playlist's current index unchanged.
          if (playlist.isValidIndex(trackPosition)) {
            playlist.setCurrentIndex(trackPosition);
          }
        }
        // Restore playlist settings from service
        playlist.setPlaybackState(activity.audioService.getState());
      }
      // This is reached when the service has no playlist, or when its playlist matches or is the
      // same one. Only in the second case are the track and playback state copied first.
      activity.audioService.setPlaylist(playlist);
      activity.audioService.refresh();
    }
  }

  /**
   * Set order option for the playlist and related objects.
   * 
   * @param playlistMode
   * @param message
   *          Toast notice, not shown if null or empty
   */
  private void setPlaylistOrder(final PlaylistMode playlistMode,
      final String message) {
    // The order goes to the activity playlist, to the service's playlist and to the stored
    // preferences. getPlaylistOrder reads it back from the playlists, not from preferences.
    if (playlist != null) {
      playlist.setPlaylistMode(playlistMode);
    }
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(playlistMode);
    }
    // This named file is shared, unlike getPreferences in updateListAdapter and saveListPosition,
    // which is private to this activity. commit writes synchronously.
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity",
        0);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("PLAYLIST_MODE",
            playlistMode.name());
        prefsEdit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Set repeat option for the playlist and related objects.
   * 
   * @param repeatMode
   * @param message
   */
  private void setRepeatMode(final RepeatMode repeatMode,
      final String message) {
    // The service is told directly, while setPlaylistOrder changes the service's playlist instead.
    // onClick and the playlist receiver read the repeat mode back through PodcastPreferences, not
    // from the playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity",
        0);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("REPEAT_MODE",
            repeatMode.name());
        prefsEdit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Show a toast. This version reuses the single toast object.
   * 
   * @param message
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text; each later call only swaps the text and shows
      // it again.
      if (toast == null) {
        toast = Toast.makeText(Radio56361.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Update play and pause buttons.
   * <p>
   * Pause is only shown if <i>playing</i> is set and this playlist is the one being
   * played.
   * 
   * @param playing
   */
  void updatePlayPauseButtons(boolean playing) {
    // A true argument counts only when this activity's playlist is the service's. Example: playing
    // is true but the service plays another playlist, so play stays visible and pause is hidden.
    playing = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Check if a cached copy of the track exists.
   * 
   * @param uri
   * @return
   */
  final boolean isCached(final String uri) {
    // Checks the file the cache service maps the URI to. The result is false without a bound cache
    // service, or for a null or empty URI.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Start playing from a particular position in the track list
   * 
   * @param position
   */
  private void playTrack(final int position) {
    // Set list position to where user clicked
    if (playlist != null) {
      // position is used both as a playlist index and as an adapter position; with listOffset at 0
      // they agree.
      playlist.setCurrentIndex(position);
    }
    // Lookup track selected by user
    final AudioItem track = (AudioItem)getListAdapter().getItem(position);
    // Without a bound service, the current index changes but nothing plays.
    if (track != null && audioService != null) {
      // Make sure audio service is aware of the playlist
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoPlay(false);
      // Start/resume playing audio
      final Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
      startService(intent);
      // Forget the title view so the title is set again
      trackTitleView = null;
      // When not bound, the same play intent is reused to bind; otherwise the UI is refreshed at
      // once.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Update current time value.
   * 
   * @param formattedTime
   */
  void setCurrentTime(final String formattedTime) {
    // The view is found once and cached. With no time_current view in the layout, the call does
    // nothing.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(formattedTime);
    }
  }

  /**
   * Get display name for ringtone type.
   * 
   * @param ringtoneType
   * @return
   */
  private String getTypeName(final int ringtoneType) {
    String typeName = "";
    // Maps the three RingtoneManager types to display strings; any other value throws.
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Update track title.
   * <p>
   * Saves a reference to the track title's TextView for later updates.
   * 
   * @param text
   */
  void setTrackTitle(final String text) {
    // statusText is updated even when the view cannot be found, so the receivers and
    // onSaveInstanceState see the latest text.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Start manager to expand playlist based on settings for current playlist
   */
  final void expandPlaylist() {
    //  Start intent to kick off playlist manager
    final Intent intent = new Intent(
        "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.EXPAND", null, this,
        Radio56361_PlaylistManager.class);
    // Get playlist as configured in the builder
    final Playlist newPlaylist = new PlaylistBuilder(this)
        .setId("Radio56361/radio_playlist_337041_283381_56361")
        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder())
        .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
    // The playlist is built without tracks. The track file, title, description and type arrays go
    // with it by resource id, along with the same file name that loadPlaylist and savePlaylist
    // use.
    if (newPlaylist != null) {
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", newPlaylist);
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56361_track_files);
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56361_track_titles);
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56361_track_descriptions);
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56361_track_types);
      // Save to playlist file
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56361_playlist.json");
      intent.putExtra(
          "com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
      showRefreshProgress();
    } else {
      // With no playlist from the builder, no request is sent and the current playlist is
      // redisplayed.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }
  }

  /**
   * Get current playlist mode
   * 
   * @return
   */
  final PlaylistMode getPlaylistOrder() {
    // Precedence: the activity playlist, then the service, else SEQUENTIAL. Stored preferences are
    // not consulted here.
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

  /**
   * Save position in the track list
   */
  private void saveListPosition() {
    // top is the pixel offset of the first visible row, or 0 when the list has no children.
    // updateListAdapter restores both values with setSelectionFromTop.
    final int index = getListView().getFirstVisiblePosition();
    final View firstItem = getListView().getChildAt(0);
    final int top = firstItem == null ? 0 : firstItem.getTop();

    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putInt("listIndex", index);
        prefsEdit.putInt("listTop", top);
        // The playback state and current index are written only when a playlist exists.
        if (playlist != null) {
          prefsEdit.putString("playerState", playlist.getPlaybackState().name());
          prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEdit.commit();
      }
    }
  }

  /**
   * Check if current playlist is being played.
   * <p>
   * Note that this only verifies that the current playlist's playlist is playing, not
   * that the playlist is selected on the screen or that it's the current item in the
   * playlist.
   * 
   * @return
   */
  final boolean isPlayingThisPlaylist() {
    // The result is false without a bound service or a playlist. Otherwise it relies on
    // isSamePlaylist, not on object identity.
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Build intent to share current track with other apps.
   * 
   * @return
   */
  private Intent buildShareIntent() {
    String subject = "";
    // Get name of track currently being listened to
    if (audioService != null && audioService.hasCurrentTrack()) {
      final String track = audioService.getNowPlayingText();
      // The no-track placeholder is never shared as a track name.
      if (track != null && track.length() > 0
          && !track.equals(getString(R.string.no_track))) {
        subject = getString(R.string.listening_to, track);
      }
      final AudioItem item = audioService.getCurrentItem();
      // A shareable URI follows the text after a space, or stands alone when there was no usable
      // now-playing text.
      if (item != null && item.hasShareableUri()) {
        if (subject.length() > 0)
          subject += " ";
        subject += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      // Without a current service track, the playlist's current item is described through
      // buildTitle, which already applies the listening_to wording.
      subject = buildTitle(playlist.getCurrentItem());
    }
    // The last fallback is the activity title in the listening_to format.
    if (subject.length() == 0) {
      subject = getString(R.string.listening_to,
          ActionBarHelper.getActivityTitle(this, themeIndex));
    }
    // Build action intent to send as text
    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

    return shareIntent;
  }

  /**
   * Start showing indeterminate progress.
   * <p>
   * Handles situation where menu item is not yet available for use (e.g. during
   * onCreate()).
   */
  private void showRefreshProgress() {
    // Without the menu item, the request is kept in refreshInProgress. onCreateOptionsMenu calls
    // back here once refreshMenuItem is set, and that call clears the flag.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Stop showing indeterminate progress.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    // Clearing the flag also drops a spinner request made before the menu existed.
    refreshInProgress = false;
  }

  /**
   * Update track/station/status title and spinner status.
   */
  final void updatePlaybackUi() {
    if (audioService != null) {
      // If audio service is for playlist the activity is managing, update activity's
      // status
      if (isPlayingThisPlaylist()) {
        // The title is taken from the service only when the title view has not been looked up, as
        // after playTrack or onStop cleared it.
        if (audioService.hasCurrentTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Set current position
          final int position = audioService.getPosition();
          // A position of -1 shows 0:00.
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          // Update position timer
          if (audioService.isPlaying() && currentTimeView != null) {
            // While playing, positionUpdater is posted to run one second later through the time
            // view. The view must exist, and setCurrentTime has just looked it up.
            currentTimeView.postDelayed(positionUpdater,
                1000L);
          }
        } else {
          setCurrentTime("0:00");
        }
        // Passing isPlaying means a paused or stopped service shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Save the playlist to a file.
   */
  final void savePlaylist() {
    // Sends the whole playlist to the manager, to be written to the same JSON file that
    // loadPlaylist reads.
    final Intent intent = new Intent(
        "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.action.SAVE", null, this,
        Radio56361_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56361_playlist.json");
    intent.putExtra(
        "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
    startService(intent);
  }

  @Override
  protected void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // ActivityTracker is told before the default handling finishes the activity.
    ActivityTracker.onBackPressed(this);

    super.onBackPressed();
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Play always resends this screen's playlist, so pressing it switches the service to this
        // playlist.
        if (audioService != null) {
          // Make sure audio service is aware of the playlist
          audioService.setPlaylist(playlist);
          audioService.refresh();
          // Start/resume playing audio
          final Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Without a playlist, index 0 is requested. PLAYER_TYPE 3 is the same value sent when
          // binding in onStart.
          intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
          startService(intent);
        }

      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.prev) {
        // Prev and next go through the service only when it plays this playlist. Otherwise only
        // the local selection moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          final BaseAdapter trackAdapter = (BaseAdapter)getListAdapter();
          if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          final BaseAdapter trackAdapter = (BaseAdapter)getListAdapter();
          if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.indicator_shuffle_box) {
        // Any order other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
        if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL)
          setPlaylistOrder(PlaylistMode.SHUFFLE,
              "Shuffle is on.");
        else {
          setPlaylistOrder(PlaylistMode.SEQUENTIAL,
              "Shuffle is off.");
        }
      } else if (id == R.id.indicator_repeat_box) {
        // The repeat button cycles from the stored mode: OFF to ONE_TRACK, to ALL_TRACKS, back to
        // OFF.
        final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);
        switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item) {
    boolean result = false;

    // -1 if just group was selected (no item selected)
    final int index = item.getItemId();
    if (index != -1) {
      // Adjust for the offset of the list within the playlist
      final int fullIndex = listOffset + index;
      final int groupId = item.getGroupId();
      // onCreateContextMenu adds groups 6 and 1 to 4, with the list position as item id. Every
      // group handled here returns true, even when nothing was done, so the superclass is not
      // consulted.
      switch (groupId) {
      case 6:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(fullIndex);
          if (track != null) {
            track.getType().isLiveStream();
            // Set track as current track being info for, store in activity
            trackInfoItem = track;
            // Dialog 3 is the progress dialog, and its onPrepareDialog starts the info load for
            // trackInfoItem.
            showDialog(3);
          }
        }
        result = true;
        break;

      case 1:
        // Only available items are added to the menu
        if (ringtoneAllowed) {
          // Each flag is checked again here, so a disabled action does nothing even if its item
          // arrives.
          setAsRingtone(fullIndex,
              RingtoneManager.TYPE_RINGTONE);
        }
        result = true;
        break;

      case 2:
        if (notificationAllowed) {
          setAsRingtone(fullIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        result = true;
        break;

      case 3:
        if (alarmAllowed) {
          setAsRingtone(fullIndex,
              RingtoneManager.TYPE_ALARM);
        }
        result = true;
        break;

      case 4:
        // Shares the selected row, not the current track. buildTitle always uses the listening_to
        // text, so the fallback covers only an empty formatted result.
        if (shareAllowed) {
          // Get name of track from selected menu item
          Intent shareIntent = null;
          String subject = "";
          if (playlist != null) {
            final AudioItem targetTrack = playlist.getItem(fullIndex);
            if (targetTrack != null) {
              subject = buildTitle(targetTrack);
              if (subject.length() == 0) {
                subject = getString(R.string.listening_to,
                    ActionBarHelper.getActivityTitle(this, themeIndex));
              }
              // Build action intent to send as text
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        result = true;
        break;

      case 11:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(fullIndex);
          if (track != null) {
            // Only downloadable, non-live tracks are cached. Without a bound cache service,
            // AudioCacheService is started with the URI and the autoplay flag. Groups 11 and 12
            // differ only in that flag.
            if (track.isDownloadable() && !track.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(track.getUri(), false, true);
              } else {
                // Make sure cache service is running
                final Intent intent = new Intent(
                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                    track.getUri());
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
        }
        result = true;
        break;

      case 12:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(fullIndex);
          if (track != null) {
            if (track.isDownloadable() && !track.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(track.getUri(), false, false);
              } else {
                // Make sure cache service is running
                final Intent intent = new Intent(
                    "com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                    track.getUri());
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
                startService(intent);
              }

            }
          }
        }
        result = true;
        break;

      case 13:
        // Cancelling needs a bound cache service; otherwise nothing happens.
        if (playlist != null && audioCacheService != null) {
          final AudioItem track = playlist.getItem(fullIndex);
          if (track != null) {
            audioCacheService.cancelDownload(track.getUri());
          }
        }
        result = true;
        break;

      case 14:
        // Groups 14 and 15 both play the selected track.
        playTrack(fullIndex);
        result = true;
        break;

      case 15:
        playTrack(fullIndex);
        result = true;
        break;

      case 16:
        // Make sure track is the one being played before pausing it
        if (audioService != null && playlist != null) {
          // Pause, stop and reset act on the service only when the selected row is the current
          // track of the playlist it plays.
          if (isPlayingThisPlaylist() && playlist.isCurrentIndex(fullIndex)) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        result = true;
        break;

      case 17:
        // Make sure track is the one being played before stopping it
        if (audioService != null && playlist != null) {
          if (isPlayingThisPlaylist() && playlist.isCurrentIndex(fullIndex)) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        result = true;
        break;

      case 18:
        boolean listChanged = false;
        // Make sure track is the one being played before resetting it
        if (audioService != null && playlist != null) {
          if (isPlayingThisPlaylist() && playlist.isCurrentIndex(fullIndex)) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            // Reset progress
            audioService.rewind();
            // Reset also clears the stored progress for the row's URI. For a row that is not
            // playing, only that stored progress is cleared, which needs a bound cache service.
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(fullIndex), 0);
            }
            listChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(fullIndex), 0);
            listChanged = true;
          }
        }
        // Update display as necessary
        if (listChanged) {
          final BaseAdapter trackAdapter = (BaseAdapter)getListAdapter();
          if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
          }
        }
        result = true;
        break;

      case 19:
        if (playlist != null) {
          final AudioItem targetTrack = playlist.getItem(fullIndex);
          if (targetTrack != null) {
            // Without a bound cache service, deletion is requested by starting AudioCacheService
            // with the URI.
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(targetTrack.getUri());
            } else {
              // Make sure cache service is running
              final Intent intent = new Intent(
                  "com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this,
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
                  targetTrack.getUri());
              startService(intent);
            }
          }
        }
        result = true;
        break;
      }
    }

    if (!result) {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // The radio controls are inflated into the stub before the buttons are looked up.
    ViewStub inflater = (ViewStub)findViewById(R.id.music_controls);
    if (inflater != null) {
      inflater.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      inflater.setInflatedId(-1);
      View inflatedView = inflater.inflate();
      if (inflatedView == null)
        inflater.setVisibility(View.GONE);
    }

    // Set listeners for play, pause, and stop buttons
    if (playButton == null) {
      // Play, pause and stop get this activity as their click listener, and onClick dispatches
      // them by view id.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // Set theme for ActionBar if necessary
    if (themeIndex == -1) {
      themeIndex = ActionBarHelper.getThemeStyle(this);
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setHomeEnabled(actionBar, false);
      ActionBarHelper.applyTheme(actionBar, themeIndex);
    }

    final ListView listView = getListView();
    // Set context menu
    registerForContextMenu(listView);
    // Personalize "frosting" over background
    final View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // The value is ARGB with alpha 0x7F, so the frosting is about half transparent.
      frosting.setBackgroundColor(0x7F333333);
    }

    boolean retrievingTrackInfo = false;
    // retrievingTrackInfo marks a fetch that was in progress before recreation. It forces the
    // playlist file to be reloaded regardless of age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      retrievingTrackInfo = trackInfoItem != null;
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
      // These flags let a spinner requested before recreation appear again once the menu is built.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Initialize playlist with static tracks
    if (!Radio56361_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio56361_track_types, R.array.Radio56361_track_files);

      if (playlistExpandable) {
        // An expandable playlist is first loaded from the cached file, with maxAge 0 when track
        // info was involved and otherwise 24 hours.
        refreshNeeded = true;
        // Try to load a cached playlist
        loadPlaylist(showingTrackInfo || retrievingTrackInfo
            ? 0
            : 86400000L);
      } else {
        // A fixed playlist is built straight from the resource arrays and shown. onStop never
        // saves it, and onRestart never reloads it.
        playlist = new PlaylistBuilder(this)
            .setId("Radio56361/radio_playlist_337041_283381_56361")
            .addTracks(this, R.array.Radio56361_track_files, R.array.Radio56361_track_titles,
                R.array.Radio56361_track_descriptions, R.array.Radio56361_track_types)
            .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder())
            .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        updateListAdapter(listView);
      }
    } else {
      // After recreation, the saved playlistExpandable and refreshNeeded values are kept; only a
      // fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio56361_track_types, R.array.Radio56361_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Only an expansion shows the spinner; a plain load does not.
      if (Radio56361_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume buttons control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Keep track of activity lifecycle
    ActivityTracker.onCreate(this);

    AppHelper.init(this);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view,
      final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The cast holds for menus raised from a list view, which supplies AdapterContextMenuInfo.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    // Adjust for the offset of the list within the playlist
    final int position = info.position + listOffset;
    // Rows outside the playlist get no header and no items.
    boolean hasTrack = false;
    if (playlist != null) {
      hasTrack = playlist.isValidIndex(position);
    }
    AudioItem track = null;
    if (hasTrack) {
      track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.getTitle());
        // Each item's id is the list position, which onContextItemSelected adds listOffset to; the
        // group id selects the action.
        menu.add(6, info.position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        menu.add(1, info.position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, info.position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, info.position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, info.position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;

    // Dialog 0 comes from DialogFactory. Dialog 2 is the track info view filled in
    // onPrepareDialog. Dialog 3 is the indeterminate progress shown while info loads.
    switch (id) {
    case 0:
      dialog = DialogFactory.create(this);
      break;

    case 2:
      final LayoutInflater inflater = LayoutInflater.from(this);
      // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find its fields and
      // scroll view.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new LoadingOkListenerAlt(this))
          .setOnCancelListener(new LoadingCancelListenerAlt(this)).create();
      break;

    case 3:
      final ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new LoadingCancelActionAlt(this));
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Add share functionality with share provider if available
    if (shareProviderEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // The cast assumes the share item's action provider is a ShareActionProvider. The share
        // intent is built when the menu is created.
        final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
        shareProvider.setShareHistoryFileName("share_history.xml");
        final Intent shareIntent = buildShareIntent();
        shareProvider.setShareIntent(shareIntent);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Add options menu item shared by all activities
    menuInflater.inflate(R.menu.default_options_menu, menu);
    // Keep reference to refresh button so it can show progress until refresh completes
    // Remove menu icon if feature is not available
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now.
      if (refreshInProgress) {
        showRefreshProgress();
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

    AudioService temp = audioService;
    // Cancel any track info request
    if (currentTask != null) {
      // The info load is cancelled and the service reference dropped. The connection itself is
      // unbound in onStop.
      currentTask.cancel(true);
      currentTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    // Release graphics resources
    if (albumArtView != null) {
      // Clearing the drawables lets the album art images be released with the view.
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  protected void onListItemClick(final ListView listView, final View view,
      final int position, final long id) {
    // Adjust for the offset of the list within the playlist
    final int fullIndex = listOffset + position;
    // Negative indexes are ignored, but the default handling still runs.
    if (fullIndex >= 0) {
      playTrack(fullIndex);
    }

    super.onListItemClick(listView, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;
    final int itemId = item.getItemId();

    switch (itemId) {
    // Stop applies to whatever the service is playing, not only this playlist.
    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
      result = true;
      break;

    case R.id.refresh:
      // Save position on-screen
      saveListPosition();
      // Saving the scroll position first lets updateListAdapter restore it when the expanded
      // playlist arrives.
      expandPlaylist();
      result = true;
      break;

    case R.id.share:
      startActivity(buildShareIntent());
      result = true;
      break;

    // Shuffle items leave result false, so ActionBarHelper and the superclass still see them after
    // the order is set.
    case R.id.shuffle_mode_on:
      setPlaylistOrder(PlaylistMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      // Repeat items are consumed only when a playlist exists; without one, the item falls
      // through.
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        result = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;

    case R.id.goto_current_track:
      if (playlist != null) {
        AudioService service = audioService;
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    }

    // Unhandled items go to ActionBarHelper first, then to the superclass.
    if (!result) {
      // Check to see if action bar handles it
      if (ActionBarHelper.handleOptionsItem(this, item)) {
        result = true;
      } else {
        // Check to see if superclass handles it
        result = super.onOptionsItemSelected(item);
      }
    }

    return result;
  }

  @Override
  protected void onPause() {
    ActivityTracker.pauseSession();
    ActivityTracker.onPause(this);

    super.onPause();

    // Saving on every pause keeps the scroll position even if the activity is later destroyed
    // without onSaveInstanceState.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case 2:
      // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each optional
      // field (artist, album, year, server, description) shows its heading, divider and text only
      // when non-empty; otherwise all three are hidden.
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (trackText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackText.setText(trackInfoTitle);
          } else {
            // A missing or empty title shows a fixed placeholder instead of hiding the row.
            trackText.setText(getString(R.string.track_has_no_title));
          }
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        trackText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (trackText != null) {
            trackText.setText(trackInfoArtist);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        trackText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (trackText != null) {
            trackText.setText(trackInfoAlbum);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        trackText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (trackText != null) {
            trackText.setText(trackInfoYear);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        final View serverHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View serverLine = trackInfoView.findViewById(R.id.shoutcast_line);
        trackText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (serverHeading != null) {
            serverHeading.setVisibility(View.VISIBLE);
          }
          if (serverLine != null) {
            serverLine.setVisibility(View.VISIBLE);
          }
          if (trackText != null) {
            trackText.setText(trackInfoShoutcast);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (serverHeading != null) {
            serverHeading.setVisibility(View.GONE);
          }
          if (serverLine != null) {
            serverLine.setVisibility(View.GONE);
          }
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        trackText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (trackText != null) {
            trackText.setText(trackInfoDescription);
            trackText.setVisibility(View.VISIBLE);
            // Post the scroll update to the scroll view
            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // View.post runs the scroll after the pending layout pass, when the description text
              // has its size.
              scroller.post(new ScrollToOffsetRunnableAlt2(this, scroller));
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
      }
      break;

    case 3:
      // The loader depends on the track. Live streams use DownloadTask2 on the URI. Assets use
      // AssetLoadTask on the asset file, prefixed with the playlist folder when one is set.
      // Everything else uses FileTask on the URI. currentTask is kept so onDestroy can cancel it.
      final AudioItem track = trackInfoItem;
      if (track != null) {
        if (track.getType().isLiveStream()) {
          trackInfoItem = track;
          final StreamInfoCallback3 listener = new StreamInfoCallback3(this, track);
          // Load info for live stream
          final DownloadTask2 streamTask = new DownloadTask2(listener);
          currentTask = streamTask;
          streamTask.execute(track.getUri());
        } else {
          trackInfoItem = track;
          final ItemInfoCallback listener = new ItemInfoCallback(this, track);
          if (track.isAsset()) {
            // Load info from local resource
            final AssetLoadTask loader = new AssetLoadTask(listener);
            currentTask = loader;
            try {
              String filename = track.getUri();
              // Without a playlist, no folder prefix is added.
              final String folderName = playlist != null ? playlist.getFolder() : null;
              // Example: folder radio and URI a.mp3 open radio/a.mp3. A null or empty folder opens
              // a.mp3.
              if (folderName != null && !"".equals(folderName)) {
                filename = folderName + "/" + filename;
              }
              // openFd throws when the asset is missing or stored compressed, and that leads to
              // the catch below.
              loader.execute(getAssets().openFd(filename));
            } catch (final IOException e) {
              e.printStackTrace();
              // Can't read asset
              currentTask = null;
              trackInfoItem = null;
              if (handler != null) {
                // The reset runnable is posted to the main thread instead of running inside
                // onPrepareDialog.
                handler.post(new ItemResetRunnable(this, track));
              }
            }
          } else {
            // Load info from the track's URI
            final FileTask fileTask = new FileTask(listener);
            currentTask = fileTask;
            fileTask.execute(track.getUri());
          }
        }
      } else if (handler != null) {
        // With no track chosen, an error runnable is posted to the main thread.
        handler.post(new TrackInfoErrorRunnableAlt(this));
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are reconsidered. EXPANDED sends a new expand request, and SAVED
    // reloads the file if it is under 24 hours old.
    if (playlistExpandable) {
      ActivityTracker.restartSession();
      // Check playlist manager status
      final PlaylistStatus status = Radio56361_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // The list state is applied in onResume, once the list has its adapter.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      // The state is cleared after use so later resumes do not jump back to it.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // The list state is also kept in the field, so a resume without recreation restores it too.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    // trackInfoItem is saved only while a fetch or dialog is pending. onCreate treats its presence
    // as a fetch in progress.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved again.
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    ActivityTracker.onStart(this);

    // Set ActionBar background for current theme
    ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);

    // Read player type from preferences
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to audio service
    if (!serviceBound && !bindingInProgress) {
      // bindingInProgress stops a second bind before the connection reports back. PLAYER_TYPE 3
      // matches the value sent by the play button.
      bindingInProgress = true;
      final Intent startIntent = new Intent(
          "com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Create audioService status receiver
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only when its field is null. onStop unregisters
      // and nulls it, so registrations pair one to one across start and stop.
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Radio56361$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }

    // Create ringtone service receiver
    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Radio56361$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, filter);
    }

    // Create PlaylistManager receiver
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Radio56361$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }

    // Make sure playback status is correct
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are saved unless the manager is already saving or expanding, so no
    // second request is sent while one runs.
    if (playlistExpandable && !Radio56361_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancel current load task
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    // Unbind audio service
    if (serviceBound || bindingInProgress) {
      // unbindService also runs when only bindingInProgress is set, because bindService was
      // already called.
      unbindService(audioConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    // Shut down status receiver
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // Shut down ringtone receiver
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    // Shut down PlaylistManager receiver
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Remove resources
    trackTitleView = null;
    // Views are dropped so they are looked up again after the next start. seekBar is looked up
    // again only by the receiver's Stopped case.
    seekBar = null;

    // This also clears a pending spinner request, so a restart does not show a stale spinner.
    hideRefreshProgress();

    ActivityTracker.stopSession();
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }
}
