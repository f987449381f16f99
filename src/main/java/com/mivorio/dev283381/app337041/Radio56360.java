/*
 * Runs a list screen for a radio playlist built from resource arrays, with playback controls, a
 * time display and per-track context menus. An expandable playlist is loaded, expanded and saved
 * through a playlist manager service; its broadcasts and the audio service's arrive through
 * receivers registered in onStart and removed in onStop. Playback runs in a bound AudioService
 * driven by intents, and its broadcasts change these views only while isPlaylistPlaying confirms
 * its playlist matches this screen's. Shuffle and repeat go to shared preferences and to both
 * playlists, and list position and dialog fields survive recreation.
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

public class Radio56360 extends SherlockListActivity implements View.OnClickListener {
  /**
   * True when the track arrays describe an expandable playlist; the playlist then comes from the
   * manager service, is re-requested in onRestart and is saved in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Playback service; cleared in onDestroy, and every use is preceded by a null check or by
   * isPlaylistPlaying, which includes one.
   */
  AudioService audioService;
  /**
   * This screen's playlist; the playlist receiver replaces it wholesale, and matches against the
   * service's copy decides whether broadcasts and controls apply to it.
   */
  Playlist playlist;
  /**
   * When this is null, downloads and deletions are sent to AudioCacheService as intents,
   * cache-folder cancelling does nothing, and isItemCached reports false.
   */
  AudioCacheService
  audioCacheService;
  private Radio56360$AudioServiceReceiver audioServiceReceiver;
  private Radio56360$SetRingtoneReceiver setRingtoneReceiver;
  private Radio56360$PlaylistManagerReceiver playlistReceiver;
  /**
   * Gate which context-menu entries are built and acted on; only shareAllowed is initialised to
   * true, the other three default to false.
   */
  private boolean
  ringtoneAllowed,
  notificationAllowed,
  alarmAllowed,
  shareAllowed = true;
  /**
   * shareProviderEnabled, false by default, decides whether the share menu item gets an action
   * provider or is removed; paused is set true in onRetainNonConfigurationInstance and false in
   * onPause.
   */
  private boolean
  shareProviderEnabled,
  paused;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the refresh menu item exists;
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  private TextView trackTitleView;
  private ImageView albumArtView;

  private ImageButton
  playButton,
  pauseButton,
  stopButton;
  private View trackInfoView;
  /**
   * Read by onPrepareDialog and onSaveInstanceState and restored in onCreate; it also makes
   * onCreate load the playlist with no age limit.
   */
  boolean showingTrackInfo;
  /**
   * Item whose details are being fetched; saved under GettingTrackInfo so a recreated activity
   * knows a lookup was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running details lookup, kept so onDestroy can cancel it.
   */
  TrackInfoTask loadTask;
  TrackInfoLoader pendingRequest;
  boolean
  doUpdateDatabase,
  hasFrosting = false;
  /**
   * Added to list positions in the click and context-menu handlers to turn them into playlist
   * indices.
   */
  private int listOffset;
  /**
   * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
   * applied once.
   */
  private Parcelable savedListState;
  
  /**
   * trackInfoScrollY is the description scroll offset of the track-info dialog; listIndex starts
   * at -1 for unset, is filled from the theme style in onCreate and then themes the action bar and
   * supplies the fallback share title.
   */
  int
  trackInfoScrollY,
  listIndex = -1;
  
  /**
   * Refreshed from preferences in each onStart.
   */
  private PlayerType
  playerType = PlayerType.STREAM;
  
  /**
   * The track-info strings are saved and restored with the instance state; statusText mirrors the
   * last text passed to setTrackTitle and is compared with the no-track string by the receivers.
   */
  String
  trackInfoTitle,
  trackInfoAlbum,
  trackInfoArtist,
  trackInfoYear,
  trackInfoShoutcast,
  trackInfoDescription,
  statusText;

  /**
   * Formats seek positions for the position receiver; updateNowPlaying calls TimeFormatter
   * directly for the same format.
   */
  static String formatTime(int position) {
    return TimeFormatter.format(position);
  }
  
  /**
   * Builds share text from the title plus whichever of album, artist and year are non-empty,
   * comma-joined in that order inside parentheses, then the URI for shareable items. Example:
   * title Song, artist Band, year 1999 and no album give Song (Band, 1999). An item without a
   * title falls back to its URI, or to an empty string. Every result, even for a null item, is
   * wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String
    title = "";
    
    if (item != null) {
      title = item.getTitle();
      
      if (title != null && title.length() > 0) {
        String
        album = item.getAlbum(),
        artist = item.getArtist(),
        year = item.getYear();
        
        boolean
        hasAlbum = (album != null && album.length() > 0),
        hasArtist = (artist != null && artist.length() > 0),
        hasYear = (year != null && year.length() > 0);
        
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          
          if (hasAlbum) {
            title = title + album;
            
            if (hasArtist) {
              title = title + ", " + artist;
            }
            
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          
          title = title + ")";
        }
        
        // The URI is appended, after a space, only for items whose hasShareableUri is true.
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          
          title = title + item.getUri();
        }
      } else {
        // Without a title the URI stands in; a null or empty URI becomes an empty string so the
        // wrapper never receives null.
        title = item.getUri();
        
        if (title != null && title.length() > 0) {
          title = item.getUri();
        } else {
          title = "";
        }
      }
    }
    
    return getString(R.string.listening_to, title);
  }

  /**
   * Asks SetRingtoneService to install the playlist item at index as the sound of the given
   * RingtoneManager type. It shows a toast instead when external storage is not mounted, the
   * playlist or the item is missing, the item is a live stream, or a ringtone is requested on a
   * device reporting no phone radio. type must be a ringtone, notification or alarm type, since
   * getTypeName throws for anything else on the message paths.
   */
  private void setAsSound(int index, int type) {
    String status = Environment.getExternalStorageState();

    if ("mounted".equals(status)) {
      AudioItem
      item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (item.getType().isLiveStream()) {
            Toast.makeText(
            this,
            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
            Toast.LENGTH_LONG
            ).show();
          } else {
            TelephonyManager
            manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            // A missing TelephonyManager counts as having a phone, so only a reported
            // PHONE_TYPE_NONE blocks ringtones.
            boolean noPhone = manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

            if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent
              intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Asks the playlist manager to load the saved playlist file; maxAge, in milliseconds, is one day
   * from onCreate and onRestart, and 0 when onCreate is restoring the track-info dialog.
   */
  private void loadPlaylist(long maxAge) {
    Intent
    intent = new Intent("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.action.LOAD", null, this, Radio56360_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
   
  /**
   * Creates the playlist adapter on the first call and afterwards only swaps its playlist, so
   * repeated loads reuse one adapter. It then restores the first-visible index and pixel offset
   * written by saveListPosition, defaulting to the top. A null list skips both steps.
   */
  void setupListAdapter(ListView list) {
    if (list != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56360));
      } else {
        PlaylistAdapter
        adapter = (PlaylistAdapter) getListAdapter();
        
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      
      // restore saved list position
      SharedPreferences
      saved = getPreferences(MODE_PRIVATE);
      
      if (saved != null) {
        int
        index = saved.getInt("listIndex", 0),
        top = saved.getInt("listTop", 0);
        
        getListView().setSelectionFromTop(index, top);
      }
    }
  }

  /**
   * Applies the order to the local playlist and to the service's playlist, which can be separate
   * objects, then stores its name under PLAYLIST_MODE; a null or empty message skips the toast.
   */
  private void setPlaybackOrder(PlaylistMode playbackOrder, String message) {
    if (playlist != null) {
      playlist.setPlaylistMode(playbackOrder);
    }

    Playlist
    audioServicePlaylist = null;

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if (audioServicePlaylist != null) {
      audioServicePlaylist.setPlaylistMode(playbackOrder);
    }

    SharedPreferences
    preferences = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor
      editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }

  /**
   * Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE;
   * onClick reads the current mode through PodcastPreferences.getRepeatMode to choose the next
   * one.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    SharedPreferences
    preferences = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor
      editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }

  /**
   * Created on first use and reused, with its text replaced on each call.
   */
  private Toast toast = null;

  private void showMessage(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Shows pause when play is requested and the service holds this playlist, otherwise shows play,
   * so when both buttons exist exactly one is visible. Both are looked up on demand because they
   * live in the inflated controls stub.
   */
  void updatePlayButtons(boolean play) {
    if (play && isPlaylistPlaying()) {
      play = true;
    } else {
      play = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  static boolean isAudioServiceCategoryLightApp() {
    return false;
  }

  /**
   * True only when a cache service is set, the URI is non-empty and the cache file for it exists
   * on disk.
   */
  boolean isItemCached(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * serviceBound and serviceBinding together keep onStart and playTrack from binding twice, and
   * tell onStop whether to unbind.
   */
  boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Marks position as current, hands the playlist to the service with auto-play off, and sends the
   * play action with the track index. The title view reference is dropped because updateNowPlaying
   * sets the title only while that reference is null. Without an existing bind a new bind is
   * started with the same intent; otherwise now-playing is refreshed at once.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Requires the list adapter, which exists only after setupListAdapter has run.
    AudioItem
    item = (AudioItem) getListAdapter().getItem(position);

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

        intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlaying();
        }
      }
    }
  }

  // Hands the loaded playlist to the service, keeping the service's current track selected.
  void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist; a service holding no playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist
      servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // Only when the service holds a differing copy. If that playlist is not the same playlist
        // as the new one, the service is playing something else, so it is left alone and not given the new
        // playlist.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Picks the index to carry over: the service's own current index while its item is still
          // the service's current item, otherwise the current item's position in the new playlist
          // via indexOf and then indexOfUri, or -1. Example: service index 3 holding track A while
          // the service plays B, and B sits at 5 in the new list, gives 5.
          int
          index = servicePlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem
            item = audioService.getCurrentItem();

            if (item != null) {
              index = newPlaylist.indexOf(item);

              if (index == -1) {
                index = newPlaylist.indexOfUri(item.getUri());
              }
            } else {
              index = -1;
            }
          }

          // An index outside the new playlist, including -1, leaves the new playlist's current
          // index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The service's playback state is copied whenever the service holds any playlist, matching
        // or not.
        newPlaylist.setPlaybackState(audioService.getState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * Looked up by resetSeekBar and cleared in onStop; while it is null the position receiver
   * updates only the time text.
   */
  SeekBar seekBar;
  TextView timeCurrentView;
  /**
   * Context-menu group ids select the action in onContextItemSelected, while the item id carries
   * the list position; dialog ids are a separate id space, so the shared value 2 does not clash.
   */
  private static final int
  CONTEXT_RINGTONE = 1,
  CONTEXT_NOTIFICATION = 2,
  CONTEXT_ALARM = 3,
  CONTEXT_SHARE = 4,
  CONTEXT_TRACK_INFO = 6,
  CONTEXT_PLAY = 14,
  CONTEXT_REFRESH = 15,
  CONTEXT_PAUSE = 16,
  CONTEXT_STOP = 17,
  CONTEXT_CACHE = 18,
  CONTEXT_DELETE = 19,
  CONTEXT_DOWNLOAD_TO_PLAY = 11,
  CONTEXT_DOWNLOAD = 12,
  CONTEXT_DELETE_CACHE_FOLDER = 13,
  DIALOG_PREPARING = 0,
  DIALOG_TRACK_INFO = 2,
  DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * File name passed to the playlist manager for load, save and expand requests.
   */
  private static final String
  PLAYLIST_FILENAME = "Radio56360_playlist.json";

  /**
   * Posts the track-info fallback runnables from onPrepareDialog; created with the activity, so it
   * posts to the main thread.
   */
  private final Handler handler = new Handler();
  
  /**
   * Finds the time view on demand and ignores the call when the layout has none.
   */
  void setTimeText(String time) {
    if(timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  static boolean shouldUpdatePosition() {
    return true;
  }
  
  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    String
    typeName;

    if (type == RingtoneManager.TYPE_RINGTONE) {
      typeName = getString(R.string.ringtone);
    } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
      typeName = getString(R.string.notification_sound);
    } else if (type == RingtoneManager.TYPE_ALARM) {
      typeName = getString(R.string.alarm_sound);
    } else {
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }
  
  /**
   * statusText is updated even when the view is missing, so the text is still saved in
   * onSaveInstanceState and seen by the receivers.
   */
  void setTrackTitle(String text) {
    statusText = text;
    
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  static boolean shouldUpdateNowPlaying() {
    return true;
  }

  /**
   * This and the other clear methods each reset one track-info field and return the reset value,
   * null or 0.
   */
  AudioItem clearTrackInfoItem() {
    trackInfoItem = null;
    return null;
  }

  static boolean isShowNavigationHelpPodcast() {
    return false;
  }

  int clearTrackInfoScrollY() {
    trackInfoScrollY = 0;
    return 0;
  }

  TrackInfoTask clearLoadTask() {
    loadTask = null;
    return null;
  }
  
  /**
   * Posted one second ahead on the time view by updateNowPlaying while the service is playing.
   */
  Runnable timeUpdater = new ProgressUpdateTask2(this);

  /**
   * Runs the button blink task; startBlinking and stopBlinking start and stop it for the paused
   * state.
   */
  ProgressController progressController = new ProgressController(new ButtonBlinkTask2(this));
  
  private PlaylistCacheRefreshTask backgroundTask;
  
  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays, starting from
   * a playlist built with the folder id, current order, repeat off and this class as owner, and to
   * save it afterwards. The local playlist shadows the field, which is left untouched here. The
   * refresh progress stays up until the expanded broadcast or an expansion error hides it. If the
   * builder returns null, a toast is shown and the list is set up with the existing playlist.
   */
  final void expandPlaylist() {
    Intent
    intent = new Intent("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.action.EXPAND", null, this, Radio56360_PlaylistManager.class);
    Playlist
    playlist = new PlaylistBuilder(this)
    .setId(Radio56360.PLAYLIST_FOLDER)
    .setExpandMode(ExpandMode.AUTOMATIC)
    .setPlaylistMode(getPlaybackOrder())
    .setRepeatMode(RepeatMode.OFF)
    .setOwner(getClass().getName())
    .build();
    
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56360_track_files);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56360_track_titles);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56360_track_descriptions);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56360_track_types);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      setupListAdapter(getListView());
    }
  }
  
  /**
   * Takes the order from the local playlist, else from the service, else SEQUENTIAL.
   */
  final PlaylistMode getPlaybackOrder() {
    PlaylistMode
    playbackOrder = null;
    
    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.getPlaylistMode();
      } else if (audioService != null) {
        playbackOrder = audioService.getPlaylistMode();
      } else {
        playbackOrder = PlaylistMode.SEQUENTIAL;
      }
    }
    
    return playbackOrder;
  }
  
  /**
   * Stores the first visible row and its top pixel offset for setupListAdapter, plus the
   * playlist's playback state and current index. An empty list keeps the offset at 0. Example: row
   * 7 scrolled 12 pixels above the list top gives listIndex 7 and listTop -12.
   */
  private void saveListPosition() {
    int
    index = getListView().getFirstVisiblePosition(),
    top = 0;
    
    View
    v = getListView().getChildAt(0);

    if (v != null) {
      top = v.getTop();
    }

    SharedPreferences
    preferences = getPreferences(MODE_PRIVATE);
    
    if (preferences != null) {
      SharedPreferences.Editor
      editor = preferences.edit();
      
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlaybackState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
  
  /**
   * True when the service is set and holds a playlist matching this screen's, whether or not audio
   * is actually playing; the receivers and the previous and next buttons rely on it.
   */
  final boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * With a service track, shares the now-playing text, skipped when empty or equal to the no-track
   * string, followed by the URI for shareable items. Otherwise it describes the local current item
   * when one is selected. Empty text falls back to listening to the activity title. Example:
   * now-playing text X with an unshareable item gives listening_to of X.
   */
  private Intent createShareIntent() {
    String
    text = "";

    if (audioService != null && audioService.hasCurrentTrack()) {
      String
      nowPlaying = audioService.getNowPlayingText();

      if (nowPlaying != null && nowPlaying.length() > 0
          && !nowPlaying.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, nowPlaying);
      }

      AudioItem
      item = audioService.getCurrentItem();

      if (item != null && item.hasShareableUri()) {
        if (text.length() > 0) {
          text = text + " ";
        }

        text = text + item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      text = describeItem(playlist.getCurrentItem());
    }

    String
    shareText = text.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, listIndex)) : text;

    Intent
    intent = new Intent(Intent.ACTION_SEND);

    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    return intent;
  }

  /**
   * The controller is stopped only once the time view has been found, and the view is then left
   * visible.
   */
  void stopBlinking() {
    if (progressController != null && timeCurrentView != null) {
      progressController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Swaps the refresh item for a spinner, or records the request in progressPending when the menu
   * has not been built yet.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears both the spinner and any pending request.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  /**
   * Looks the seek bar up on demand, then puts both bar and time text back to the start.
   */
  void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setTimeText("0:00");
  }

  /**
   * Acts only while the service holds this playlist. The title comes from the service only while
   * the title view reference is null, as after playTrack or onStop. A position of -1 shows 0:00,
   * and while the service plays, timeUpdater is posted one second later. The buttons then follow
   * the service's playing flag.
   */
  final void updateNowPlaying() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int
        position = audioService.getPosition();

        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(timeUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * Sends the current playlist to the manager for saving under PLAYLIST_FILENAME.
   */
  final void savePlaylist() {
    Intent
    intent = new Intent("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.action.SAVE", null, this, Radio56360_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
    startService(intent);
  }

  void startBlinking() {
    if (progressController != null) {
      progressController.start();
    }
  }

  TrackInfoLoader clearPendingRequest() {
    pendingRequest = null;
    return null;
  }
  
  /**
   * Id given to the playlists built in onCreate and expandPlaylist.
   */
  private static final String
  PLAYLIST_FOLDER = "Radio56360/radio_playlist_337041_283381_56360";

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The tracker is notified before the default back handling runs.
   */
  public void onBackPressed() {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }
  
  /**
   * Play, pause and stop send the service's actions. Previous and next go through the service when
   * it holds this playlist, and otherwise only move the local current index and redraw. Shuffle
   * toggles between sequential and shuffle, and repeat cycles off, one track, all tracks, then
   * back to off.
   */
  public void onClick(View view) {
    if (view != null) {
      int
      viewId = view.getId();

      if (viewId == R.id.play) {
        // play current track
        if (audioService != null) {
          // The service is given this playlist before the play action so the index below refers to
          // it.
          audioService.setPlaylist(playlist);
          audioService.refresh();

          Intent
          intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

          int
          position = 0;

          // Index 0 is sent when there is no playlist; a current index of -1 is passed on
          // unchanged.
          if (playlist != null) {
            position = playlist.getCurrentIndex();
          }

          intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
          intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          BaseAdapter
          adapter = (BaseAdapter) getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);

          BaseAdapter
          adapter = (BaseAdapter) getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        // Any order other than SEQUENTIAL turns shuffle off.
        if (getPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
          setPlaybackOrder(
          PlaylistMode.SHUFFLE,
          "Shuffle is on."
          );
        } else {
          setPlaybackOrder(
          PlaylistMode.SEQUENTIAL,
          "Shuffle is off."
          );
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this);

        if (repeatMode == RepeatMode.OFF) {
          setRepeatMode(
          RepeatMode.ONE_TRACK,
          getString(R.string.repeating_current_song)
          );
        } else if (repeatMode == RepeatMode.ONE_TRACK) {
          setRepeatMode(
          RepeatMode.ALL_TRACKS,
          getString(R.string.repeating_all_songs)
          );
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
          setRepeatMode(
          RepeatMode.OFF,
          getString(R.string.repeat_is_off)
          );
        }
      } 
    }
  }
  
  /**
   * The item id is the list position and the group id the action; listOffset turns the position
   * into a playlist index. Items with id -1 and unknown groups go to the superclass, and every
   * handled group returns true even when its checks let nothing happen.
   */
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean
    result;

    int
    index = item.getItemId();

    if (index != -1) {
      index = listOffset + index;

      int
      groupId = item.getGroupId();

      switch (groupId) {
        case CONTEXT_RINGTONE:
          // The permission flags are checked again here as well as when the menu is built.
          if (ringtoneAllowed) {
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          }

          break;
        case CONTEXT_NOTIFICATION:
          if (notificationAllowed) {
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }

          break;
        case CONTEXT_ALARM:
          if (alarmAllowed) {
            setAsSound(index, RingtoneManager.TYPE_ALARM);
          }

          break;
        case CONTEXT_SHARE:
          if (shareAllowed) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);

              if (audioItem != null) {
                String description = describeItem(audioItem);

                // Only an empty listening_to template can make the description empty here.
                if (description.length() == 0) {
                  description = getString(
                  R.string.listening_to,
                  ActionBarHelper.getActivityTitle(this, listIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          break;
        case CONTEXT_TRACK_INFO:
          if (playlist != null) {
            AudioItem
            audioItem = playlist.getItem(index);

            if (
              audioItem != null
            ) {
              // show detailed track info (metadata)
              audioItem.getType().isLiveStream();
              // Stored before showDialog because onPrepareDialog reads trackInfoItem to start the
              // lookup.
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          break;
        case CONTEXT_DOWNLOAD_TO_PLAY:
          if (playlist != null) {
            AudioItem
            audioItem = playlist.getItem(index);

            // download item to local cache and play it when done; streams can't be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                // Without a cache service the download is requested by intent with AUTOPLAY true.
                Intent 
                intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY",true);
                startService(intent);
              }
            }
          }

          break;
        case CONTEXT_DOWNLOAD:
          if (playlist != null) {
            AudioItem
            audioItem = playlist.getItem(index);

            // download item to local cache (don't play upon downloading)
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, false);
              } else {
                Intent 
                intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        // Cancels the item's download through the cache service; does nothing when no cache
        // service is set.
        case CONTEXT_DELETE_CACHE_FOLDER:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem
              audioItem = playlist.getItem(index);

              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.getUri());
              }
            }
          }

          break;
        case CONTEXT_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFromCache(audioItem.getUri());
              } else {
                Intent
                intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this, AudioCacheService.class);

                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
                startService(intent);
              }
            }
          }

          break;
        case CONTEXT_PLAY:
          playTrack(index);

          break;
        // Behaves exactly like CONTEXT_PLAY.
        case CONTEXT_REFRESH:
          playTrack(index);

          break;
        // Pause and stop act only on the row that is current in the playlist the service holds;
        // other rows are ignored.
        case CONTEXT_PAUSE:
          if (audioService != null) {
            boolean
            playing = false;

            if (playlist != null) {
              if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playing = true;
              }
            }

            if (playing) {
              audioService.refresh();
              audioService.setAutoPlay(false);

              Intent
              intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());

              startService(intent);
            }
          }

          break;
        case CONTEXT_STOP:
          if (audioService != null) {
            boolean
            playing = false;

            if (playlist != null) {
              if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playing = true;
              }
            }

            if (playing) {
              audioService.refresh();
              audioService.setAutoPlay(false);

              Intent
              intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());

              startService(intent);
            }
          }

          break;
        // The playing item is rewound, and the item's cache progress is set to 0 when a cache
        // service exists. A non-playing item without a cache service changes nothing and the list
        // is not redrawn.
        case CONTEXT_CACHE:
          if (audioService != null && playlist != null) {
            boolean
            playing = false,
            cached = true;

            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              playing = true;
            }

            if (playing) {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.rewind();

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(index), 0);
              }
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(index), 0);
            } else {
              cached = false;
            }

            if (cached) {
              BaseAdapter
              adapter = (BaseAdapter) getListAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        default:
          return super.onContextItemSelected(item);
      }

      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Inflates the list with the radio controls stub, wires play, pause and stop, themes the action
   * bar and restores dialog and status fields from the bundle. Unless the manager is already
   * loading or expanding, an expandable playlist is requested from it and a plain one is built
   * straight from the arrays and shown. While the manager is busy, expandability is recomputed
   * only on a fresh start and the spinner shows if it is expanding.
   */
  public void onCreate(Bundle input) {
    super.onCreate(input);

    setContentView(R.layout.audio_list);

    ViewStub
    stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if(inflated == null) stub.setVisibility(View.GONE);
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

    // Only the first creation of this instance reads the theme style.
    if (listIndex == -1) {
      listIndex = ActionBarHelper.getThemeStyle(this);
    }

    ActionBar
    actionBar = getSupportActionBar();

    if (actionBar != null) {
      ActionBarHelper.setHomeEnabled(actionBar, false);
      ActionBarHelper.applyTheme(actionBar, listIndex);
    }

    ListView
    list = getListView();

    registerForContextMenu(list);

    View
    frostingView = findViewById(R.id.background_frosting);

    if (frostingView != null) {
      frostingView.setBackgroundColor(0x7f333333);
    }

    boolean
    restoringTrackInfo;

    if (input != null) {
      showingTrackInfo = input.getBoolean("ShowingTrackInfo");

      trackInfoItem = (AudioItem) input.getParcelable("GettingTrackInfo");

      // A lookup in progress counts as restoring the dialog even if it had not been shown yet.
      restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

      trackInfoTitle = input.getString("TrackInfoTitle");
      trackInfoAlbum = input.getString("TrackInfoAlbum");
      trackInfoArtist = input.getString("TrackInfoArtist");
      trackInfoYear = input.getString("TrackInfoYear");
      trackInfoShoutcast = input.getString("TrackInfoShoutcast");
      trackInfoDescription = input.getString("TrackInfoDescription");
      trackInfoScrollY = input.getInt("TrackInfoScrollY",0);
      statusText = input.getString("StatusText");
      
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      progressPending = input.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = input.getBoolean("NeedRefreshAction");
      playlistExpandable = input.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    
    // No new request is started while the manager is still loading or expanding; its result
    // reaches this activity through the playlist receiver.
    if (!Radio56360_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
      this,
      R.array.Radio56360_track_types,
      R.array.Radio56360_track_files);

      
      if (playlistExpandable) {
        needRefreshAction = true;
        // A one-day age limit normally; 0 while the track-info dialog is shown or being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? UPDATE_INTERVAL_AUDIO_FILE_PLAYLISTS : 0L);
      } else {
          playlist = new PlaylistBuilder(this)
              .setId(Radio56360.PLAYLIST_FOLDER)
              .addTracks(
              this,
              R.array.Radio56360_track_files,
              R.array.Radio56360_track_titles,
              R.array.Radio56360_track_descriptions,
              R.array.Radio56360_track_types)
              .setExpandMode(ExpandMode.AUTOMATIC)
              .setPlaylistMode(getPlaybackOrder())
              .setRepeatMode(RepeatMode.OFF)
              .setOwner(getClass().getName())
              .build();

          setupListAdapter(list);
      }
    } else {
      if (input == null) {
        playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Radio56360_track_types,
        R.array.Radio56360_track_files);
        // On a fresh start while the manager is busy, the refresh item is kept only for expandable
        // playlists; a restored bundle keeps its saved flags.
        needRefreshAction = playlistExpandable;
      }
      
      if (Radio56360_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    
    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onCreate(this);
    AppHelper.init(this);
  }
  
  /**
   * Builds entries only for valid playlist indices; each uses the raw list position as item id, so
   * onContextItemSelected adds listOffset itself. The track-info entry appears only when the item
   * exists.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    AdapterView.AdapterContextMenuInfo
    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int
    index = info.position + listOffset;
    
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem
      item = playlist.getItem(index);
      
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneAllowed) {
        menu.add(CONTEXT_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      
      if (notificationAllowed) {
        menu.add(CONTEXT_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmAllowed) {
        menu.add(CONTEXT_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareAllowed) {
        menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  protected Dialog onCreateDialog(int id) {
    Dialog
    dialog;
    
    switch (id) {
      case DIALOG_PREPARING:
        dialog = DialogFactory.create(this);
        break;
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
        
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new LoadingOkListener(this))
        .setOnCancelListener(new LoadingCancelListener(this))
        .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog
        pd = new ProgressDialog(this);
        
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new LoadingCancelAction(this));
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    
    return dialog;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater
    inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share intent is built once, when the menu is created.
    if (shareProviderEnabled) {
      MenuItem
      shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        ShareActionProvider
        shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

        shareActionProvider.setShareHistoryFileName("share_history.xml");
        shareActionProvider.setShareIntent(createShareIntent());
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // The refresh item is kept only when needed, and a spinner requested before the menu existed
    // is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean
    result = super.onCreateOptionsMenu(menu);

    return result;
  }

  /**
   * Cancels any running details lookup and drops the service and album art references after the
   * superclass has run.
   */
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    
    super.onDestroy();
    
    AudioService
    audioService = this.audioService;
    
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    
    trackInfoItem = null;
    this.audioService = null;
    
    if (albumArtView != null) {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }
  
  protected void onListItemClick(ListView list, View view, int position, long id) {
    int
    index = listOffset + position;
    
    // Negative indices are not played but still reach the superclass.
    if (index >= 0) {
      playTrack(index);
    }
    
    super.onListItemClick(list, view, position, id);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean
    result = false;

    int
    itemId = item.getItemId();

    switch (itemId) {
      case R.id.stop:
        if (audioService != null) {
          Intent
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so setupListAdapter can restore it when the rebuilt
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        result = true;
        break;
      case R.id.share:
        startActivity(createShareIntent());
        result = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaybackOrder(PlaylistMode.SHUFFLE,null);
        break;
      case R.id.shuffle_mode_off:
        setPlaybackOrder(PlaylistMode.SEQUENTIAL,null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists; otherwise the helper and the
        // superclass see them.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF,null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK,null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS,null);
          result = true;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          AudioService localAudioService = audioService;
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      default:
        break;
    }

    // Unhandled items go to ActionBarHelper first, then to the superclass.
    if (!result) {
      result = ActionBarHelper.handleOptionsItem(this,item);
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }
  
  protected void onPause() {
    ActivityTracker.pauseSession();
    ActivityTracker.onPause(this);
    
    super.onPause();
    
    // List position and playlist state are written each time the activity leaves the foreground.
    saveListPosition();
    
    paused = false;
  }

  /**
   * For the info dialog, each metadata row's heading, divider and text show only when its field is
   * non-empty, and a missing title shows the no-title string. For the progress dialog it starts
   * the lookup for trackInfoItem, or posts an error runnable when there is none.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView
    title;

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title.setText(trackInfoTitle);
            } else {
              title.setText(getString(R.string.track_has_no_title));
            }
          }
          View anHeader = trackInfoView.findViewById(R.id.artist_heading);
          View anDiv = trackInfoView.findViewById(R.id.artist_line);
          TextView anWidget = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if(anHeader != null) anHeader.setVisibility(View.VISIBLE);
            if(anDiv != null) anDiv.setVisibility(View.VISIBLE);
            if(anWidget != null) {
              anWidget.setText(trackInfoArtist);
              anWidget.setVisibility(View.VISIBLE);
            }
          } else {
            if(anHeader != null) anHeader.setVisibility(View.GONE);
            if(anDiv != null) anDiv.setVisibility(View.GONE);
            if(anWidget != null) anWidget.setVisibility(View.GONE);
          }
          View altHeader = trackInfoView.findViewById(R.id.album_heading);
          View altDiv = trackInfoView.findViewById(R.id.album_line);
          TextView altWidget = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if(altHeader != null)altHeader.setVisibility(View.VISIBLE);
            if(altDiv != null) altDiv.setVisibility(View.VISIBLE);
            if(altWidget != null) {
              altWidget.setText(trackInfoAlbum);
              altWidget.setVisibility(View.VISIBLE);
            }
          } else {
            if(altHeader != null) altHeader.setVisibility(View.GONE);
            if(altDiv != null) altDiv.setVisibility(View.GONE);
            if(altWidget != null) altWidget.setVisibility(View.GONE);
          }
          View ayHeader = trackInfoView.findViewById(R.id.year_heading);
          View ayDiv = trackInfoView.findViewById(R.id.year_line);
          TextView ayWidget = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if(ayHeader != null)ayHeader.setVisibility(View.VISIBLE);
            if(ayDiv != null) ayDiv.setVisibility(View.VISIBLE);
            if(ayWidget != null) {
              ayWidget.setText(trackInfoYear);
              ayWidget.setVisibility(View.VISIBLE);
            }
          } else {
            if(ayHeader != null) ayHeader.setVisibility(View.GONE);
            if(ayDiv != null) ayDiv.setVisibility(View.GONE);
            if(ayWidget != null) ayWidget.setVisibility(View.GONE);
          }
          View asHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
          View asDiv = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView asWidget = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if(asHeader != null)asHeader.setVisibility(View.VISIBLE);
            if(asDiv != null) asDiv.setVisibility(View.VISIBLE);
            if(asWidget != null) {
              asWidget.setText(trackInfoShoutcast);
              asWidget.setVisibility(View.VISIBLE);
            }
          } else {
            if(asHeader != null) asHeader.setVisibility(View.GONE);
            if(asDiv != null) asDiv.setVisibility(View.GONE);
            if(asWidget != null) asWidget.setVisibility(View.GONE);
          }
          View adHeader = trackInfoView.findViewById(R.id.description_heading);
          View adDiv = trackInfoView.findViewById(R.id.description_line);
          TextView adWidget = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if(adHeader != null) adHeader.setVisibility(View.VISIBLE);
            if(adDiv != null) adDiv.setVisibility(View.VISIBLE);
            if(adWidget != null) {
              adWidget.setText(trackInfoDescription);
              adWidget.setVisibility(View.VISIBLE);
              
              // scroll to saved position
              ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if(sv != null) {
                // The saved scroll offset is applied through a post on the ScrollView rather than
                // immediately.
                sv.post(new ScrollToOffsetRunnable3(this,sv));
              }
            }
          } else {
            if(adHeader != null) adHeader.setVisibility(View.GONE);
            if(adDiv != null) adDiv.setVisibility(View.GONE);
            if(adWidget != null) adWidget.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        AudioItem localItem = trackInfoItem;

        // Streams are queried by URI through DownloadTask2; other items are read either as a
        // packaged asset or as a file, and each task is kept in loadTask for cancelling.
        if (localItem != null) {
          // Streams are queried by URI through DownloadTask2. Non-stream items are read either as
          // a packaged asset or as a file. loadTask is kept so onDestroy can cancel it.
          if (localItem.getType().isLiveStream()) {
            trackInfoItem = localItem;
            RadioStreamInfoCallback3
            streamCallback = new RadioStreamInfoCallback3(this,localItem);
            DownloadTask2
            streamTask = new DownloadTask2(streamCallback);
            loadTask = streamTask;
            streamTask.execute(localItem.getUri());
          } else {
            trackInfoItem = localItem;
            RadioTrackInfoCallback2
            callback = new RadioTrackInfoCallback2(this,localItem);

            if (localItem.isAsset()) {
              AssetLoadTask
              assetTask = new AssetLoadTask(callback);
              loadTask = assetTask;

              try {
                String
                fileName = localItem.getUri(),
                folderName = playlist != null ? playlist.getFolder() : null;

                // Assets sit under the playlist folder when one is set; for example folder f and
                // URI a.mp3 open f/a.mp3.
                if (folderName != null && !"".equals(folderName)) {
                  fileName = folderName + "/" + fileName;
                }

                assetTask.execute(getAssets().openFd(fileName));
              } catch (IOException e) {
                e.printStackTrace();
                loadTask = null;
                trackInfoItem = null;
                if(handler != null) {
                  handler.post(new ShowTrackInfoRunnable2(this,localItem));
                }
              }
            } else {
              FileTask
              fileTask = new FileTask(callback);
              loadTask = fileTask;
              fileTask.execute(localItem.getUri());
            }
          }
        } else if(handler != null) {
          handler.post(new TrackInfoErrorRunnable3(this));
        }
        break;
    }
  }
  
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For expandable playlists, re-requests the playlist from the manager's last status: expanded
   * means expand again, saved means load with the one-day limit, and any other status leaves the
   * list as it is.
   */
  protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      ActivityTracker.restartSession();
      
      PlaylistStatus
      status = Radio56360_PlaylistManager.getStatus(this);
      
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(UPDATE_INTERVAL_AUDIO_FILE_PLAYLISTS);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle saved) {
    super.onRestoreInstanceState(saved);
    
    // The list state is applied later in onResume, not here.
    savedListState = saved.getParcelable("listState");
  }
  
  protected void onResume() {
    super.onResume();
    
    // Applied once and then cleared so later resumes keep the user's scroll position.
    if (savedListState != null) {
      getListView().onRestoreInstanceState(savedListState);
      savedListState = null;
    }
    
    ActivityTracker.onResume(this);
  }

  public Object onRetainNonConfigurationInstance() {
    paused = true;

    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Writes the list state, the pending lookup item, the dialog fields and scroll, the progress and
   * refresh flags and the status text under the keys onCreate and onRestoreInstanceState read
   * back.
   */
  public void onSaveInstanceState(Bundle output) {
    super.onSaveInstanceState(output);
    
    savedListState = getListView().onSaveInstanceState();
    output.putParcelable("listState", savedListState);
    
    if (trackInfoItem != null) {
      output.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    output.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is captured only while the dialog is showing; otherwise no
    // TrackInfoScrollY entry is written.
    if (showingTrackInfo && trackInfoView != null) {
    View
      scrollView = trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        output.putInt("TrackInfoScrollY",trackInfoScrollY);
      }
    }
    
    output.putString("TrackInfoTitle", trackInfoTitle);
    output.putString("TrackInfoAlbum", trackInfoAlbum);
    output.putString("TrackInfoArtist", trackInfoArtist);
    output.putString("TrackInfoYear", trackInfoYear);
    output.putString("TrackInfoShoutcast", trackInfoShoutcast);
    output.putString("TrackInfoDescription",trackInfoDescription);
    output.putBoolean("StartProgressWhenActionReady", progressPending);
    output.putBoolean("NeedRefreshAction", needRefreshAction);
    output.putBoolean("PlaylistIsExpandable", playlistExpandable);
    output.putString("StatusText", statusText);
  }
  
  /**
   * Binds the audio service unless already bound or binding, and registers each of the three
   * receivers once; onStop undoes both, so they are active only while the activity is started.
   */
  protected void onStart() {
    super.onStart();
    
    ActivityTracker.onStart(this);
    ActionBarHelper.applyTheme(getSupportActionBar(), listIndex);
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound && !serviceBinding) {
      // Set before bindService so a second onStart or playTrack does not bind again before the
      // connection reports.
      serviceBinding = true;
      
      Intent
      intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START",null,this,AudioService.class);
      
      intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null) {
      IntentFilter
      filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Create a new BroadcastReceiver object
      audioServiceReceiver = new Radio56360$AudioServiceReceiver(this);

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter
      filter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Create a new BroadcastReceiver object
      setRingtoneReceiver = new Radio56360$SetRingtoneReceiver(this);

      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter
      filter = new IntentFilter("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Create a new BroadcastReceiver object
      playlistReceiver = new Radio56360$PlaylistManagerReceiver(this);
      
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    
    // sync button(s) with service state (playing vs. not playing)
    updateNowPlaying();
  }
  
  protected void onStop() {
    super.onStop();
    
    // Skipped while the manager is saving or expanding, so two writes of the playlist file do not
    // overlap.
    if (playlistExpandable && !Radio56360_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (backgroundTask != null) {
      backgroundTask.cancel(true);
      backgroundTask = null;
    }
    
    // A bind still in progress is also undone, and both flags reset so the next onStart binds
    // afresh.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Cleared so setTrackTitle and resetSeekBar look the views up again after a restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
    ActivityTracker.stopSession();
  }
  
  protected void onUserLeaveHint() {
    AudioService
    service = audioService;
  }
  
  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, passed as the maximum age of a saved
   * playlist.
   */
  private static final long UPDATE_INTERVAL_AUDIO_FILE_PLAYLISTS = 86400000L;
  
  private ServiceConnection
  playerConnection = new CacheServiceConnection6(this);
  
  /**
   * Connection passed to bindService and unbindService for the audio service.
   */
  private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);
}
