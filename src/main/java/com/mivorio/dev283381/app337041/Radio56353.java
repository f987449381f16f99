/*
 * Activity that shows a radio playlist and controls playback through a bound AudioService. On
 * create it either asks the Radio56353_PlaylistManager service to load or expand the playlist, or
 * builds a fixed one straight from string-array resources; the manager's replies reach the
 * activity through its receiver, which calls updateList and syncServicePlaylist. onStart binds the
 * audio service and registers three receivers, and onStop undoes all of it and saves the playlist.
 * Buttons and menus send intents to the service, and the service's broadcasts update the title,
 * time and buttons. isPlaylistActive, which checks that the service holds the same playlist, gates
 * most display updates. Track info flows from a context menu through progress dialog 3, whose
 * loader fills the fields shown by dialog 2.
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

public class Radio56353 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Holds -1 until onCreate reads the theme style from ActionBarHelper; the same value themes
	 * the action bar in onStart and picks the activity title used in share texts.
	 */
	int themeStyle = -1;
	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	private Radio56353$PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the track-info dialog; it is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    int trackInfoScrollY;
    
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose details the track-info dialogs are fetching or showing; it survives recreation
     * under the GettingTrackInfo key.
     */
    AudioItem trackInfoItem;
    
    private CacheSyncTask22 loadTask;
    /**
     * The running track-info loader, kept so onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
	
	/**
	 * True when the track resources must be expanded through the playlist manager; it decides
	 * whether onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	
	/**
	 * List scroll state from the restored bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh action item; it is null before onCreateOptionsMenu runs and whenever the menu
	 * has no refresh action.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Records a spinner request made before refreshItem existed, so that onCreateOptionsMenu can
	 * show the spinner once the item is ready.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	boolean cacheEnabled;

	/**
	 * The list shown on screen. The receivers replace it when the playlist manager loads or
	 * expands a list, and it may be a different object from the playlist the audio service holds.
	 */
	Playlist playlist;
	/**
	 * Added to list positions to get playlist indices; at its initial value of 0, list row 5 is
	 * playlist index 5.
	 */
	private int positionOffset;
	
	/**
	 * Null until the service is connected and again after onDestroy, so every use checks it first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Radio56353$SetRingtoneReceiver setRingtoneReceiver;
	private Radio56353$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Cleared in onStop and looked up again when it is needed, so a view from a stopped screen is
	 * not kept.
	 */
	SeekBar seekBar;

	TextView currentTimeView;
	
	private TextView trackTitleView;

	/**
	 * One toast reused by showMessage, so a new message replaces the text of the last one.
	 */
	private Toast toast = null;

	boolean showingTrackInfo;
	
	private ImageView backgroundView;
	
	// Buttons with images represented by drawables
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	TrackInfoLoader pendingLoader;
	
	/**
	 * onStop unbinds when either flag is set and then clears both; binding is set each time
	 * bindService is called here.
	 */
	boolean bound = false;
	private boolean binding = false;

	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them; only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * Controls whether the options menu keeps the share action and its share provider.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no-track string by the receivers.
	 */
	String statusText;
	
	boolean restoring = false;
	
	/**
	 * Posts follow-up runnables from onPrepareDialog to the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

	/**
	 * Started when playback pauses and stopped when playback prepares, plays or stops.
	 */
	ProgressController loadingAnimator = new ProgressController(new BlinkRunnable(this));
	
	/**
	 * Posted one second after updateNowPlaying finds the service playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable2(this);
	
	/**
	 * Appends the title, then the non-empty parts of artist, album and year in parentheses, then a
	 * space and the URI if it is shareable. With no title it appends only the URI. For title Song,
	 * artist Ann, no album and year 1999, it appends Song (Ann, 1999).
	 */
	private void describeTrack(AudioItem item, StringBuilder sb) {
		if (item != null) {
			String title = null;
			String artist = null;
			String album = null;
			String year = null;

			title = item.getTitle();

			if (title != null && title.length() > 0) {
				sb.append(title);

				artist = item.getArtist();
				album = item.getAlbum();
				year = item.getYear();

				boolean needArtist = artist != null && artist.length() > 0;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needYear = year != null && year.length() > 0;

				if (needArtist || needAlbum || needYear) {
					sb.append(" (");
					
					if (needArtist) {
						sb.append(artist);
						if (needAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (needYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (needAlbum) {
						sb.append(album);
						if (needYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (needYear) {
						sb.append(year);
					}
					
					sb.append(")");
				}
				
				// A shareable URI follows the title here, while the untitled branch below appends
				// the URI whether or not it is shareable.
				if (item.hasShareableUri()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.getUri());
				}
			}
			else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					sb.append(item.getUri());
				}
			}
		}
	}
	
	/**
	 * Wraps the description in the listening_to string. It returns an empty string when the item
	 * is null or has neither title nor URI, and callers then fall back to the activity title.
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		describeTrack(item, sb);
		return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
	}

	/**
	 * Runs a chain of checks, each ending in a toast and a return: storage is mounted, there is a
	 * playlist, there is an item at the position, it is not a live stream, and a phone radio
	 * exists for ringtones. SetRingtoneService then gets the item, the playlist folder and the
	 * RingtoneManager type; its result comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		String mounted = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(mounted)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {				
			item = playlist.getItem(position);
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.getType().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		boolean haveCellular = true; // Assume on phone, error otherwise
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// PHONE_TYPE_NONE means there is no phone radio; then only the ringtone type is
			// refused, while notification and alarm sounds still go ahead.
			haveCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		if ((!haveCellular) && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
		setRingtoneService.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneService.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		setRingtoneService.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
        
        startService(setRingtoneService);
	}
	
    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age; callers pass 0 or one day in milliseconds. The playlist manager receiver handles
     * PLAYLIST_LOADED by showing the list and PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent playlistManager = new Intent("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.LOAD", 
    			null, this, Radio56353_PlaylistManager.class);
    	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56353_playlist.json");
    	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(playlistManager);
    }

	/**
	 * Updates the list with new or updated items.
	 */
	void updateList(ListView v) {
		
		// A null view makes this a no-op. The first call creates the adapter, and later calls only
		// swap in the current playlist, so the adapter object stays the same.
		if (v == null) {
			return;
		}

		if (getListAdapter() == null) {
			PlaylistAdapter adapter = 
				new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56353);
			setListAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// savePlaybackState writes listIndex and listTop; with no saved values the list goes
			// to row 0 with no offset.
			int topIndex = prefs.getInt("listIndex", 0);
			int topPos = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(topIndex, topPos);
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, since they can be
	 * separate objects. It then stores the mode name under PLAYLIST_MODE and shows the message if
	 * it is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode mode, String messageStr) {

		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity",
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (messageStr != null && messageStr.length() > 0) {
			showMessage(messageStr);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode, but the service receives the repeat mode itself
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String messageStr) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity",
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (messageStr != null && messageStr.length() > 0) {
			showMessage(messageStr);
		}
	}

	private void showMessage(String messageStr) {

		if (messageStr != null && messageStr.length() > 0) {
			
			// The toast is created on first use and then reused, so repeated taps update one toast
			// instead of creating a new one each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageStr);
				toast.show();
			}
		}
	}
	
	/**
	 * Pause shows only when playing is true and the service holds this screen's playlist; in every
	 * other case play shows and pause is hidden. The buttons are looked up lazily, and a missing
	 * button is skipped.
	 */
	void updatePlayPauseButtons(boolean playing) {
		
		boolean curPlaylist = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (curPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (curPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service holds a downloaded file for this URI.
	boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the service gives for that URI.
		return audioCacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the index as current, hands the playlist to the service and sends the service's play
	 * action with the index. If the service is not bound yet it is bound now; otherwise the
	 * display is updated at once.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The index is already set on the playlist before this check, so a missing item leaves the
		// playlist moved without starting playback.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item == null) {
			return;
		}
		
		if (audioService != null) {

			audioService.setPlaylist(playlist);
			
		    audioService.refresh();
			audioService.setAutoPlay(false);
		    
	        Intent serviceIntent = new Intent(audioService.getPlayAction(),
	        		null, this, audioService.getClass());
	        
	        serviceIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);

	        startService(serviceIntent);
	        
	        // updateNowPlaying only sets the title while this view is null, so clearing it makes
	        // the new track's title appear.
	        trackTitleView = null;
	    	if (!bound) {
    			binding = true;
    			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    		}
    		else {
    			// Manually call update method
    			updateNowPlaying();
    		}
		}
	}

	// Hands a newly loaded playlist to the service, keeping its current track.
	void syncServicePlaylist(Playlist newPlaylist) {

		// If the service holds a playlist that does not match the shown one, it must be the same
		// playlist as newPlaylist, or the method returns without touching the service. The
		// service's index is kept while it still points at the service's current item; otherwise
		// that item is looked up in newPlaylist, first as an item and then by URI. For example,
		// service index -1 while item X plays, with X at 5 in newPlaylist, gives current index 5.
		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// On same track?
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The state is copied even when the lists match, so the new playlist reports the
				// same playback state as the service.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * The time view is looked up on first use; if it is absent the text is dropped.
	 */
	void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		
		switch (type) {
		
			case RingtoneManager.TYPE_RINGTONE:		
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				default:
					break;
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * statusText is updated even when no title view exists yet, so it can still be saved and
	 * compared.
	 */
	void setTrackTitle(String text) {
		
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
    /**
     * Builds a playlist with the id, automatic expand mode, the current playback mode, repeat off
     * and this class as owner. It sends that playlist to the manager with the resource arrays of
     * files, titles, descriptions and track types, and asks the manager to save after expanding.
     * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. The
     * receiver then replaces the OFF set here with the stored repeat mode.
     */
    final void expandPlaylist() {
    	
    	Intent playlistManager = new Intent("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.EXPAND", 
    			null, this, Radio56353_PlaylistManager.class);

    	PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist dynPlaylist = builder
        	.setId("Radio56353/radio_playlist_337041_283381_56353")
        	.setExpandMode(ExpandMode.AUTOMATIC)
        	.setPlaylistMode(getPlaybackMode())
        	.setRepeatMode(RepeatMode.OFF)
        	.setOwner(getClass().getName())
        	.build();

        if (dynPlaylist != null) {
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", dynPlaylist);
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", 
        			R.array.Radio56353_track_files);
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
        			R.array.Radio56353_track_titles);
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        			R.array.Radio56353_track_descriptions);
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        			R.array.Radio56353_track_types);
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56353_playlist.json");
        	playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(playlistManager);
        	showRefreshProgress();
        }
        else {
        	// If the builder gives no playlist, the current list is redrawn instead.
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updateList(getListView());
        }
    }

    /**
     * Prefers the shown playlist's mode, then the service's mode, and falls back to SEQUENTIAL
     * when neither exists.
     */
    final PlaylistMode getPlaybackMode() {
    	
    	PlaylistMode playbackMode = null;
    	
    	if (playbackMode == null) {
    		if (playlist != null) {
    			playbackMode = playlist.getPlaylistMode();
    		}
    		else if (audioService != null) {
    			playbackMode = audioService.getPlaylistMode();
    		}
    		else {
    			playbackMode = PlaylistMode.SEQUENTIAL;
    		}
    	}
    	
    	return playbackMode;
    }
    
	/**
	 * Stores the first visible row and its top offset so updateList can restore the scroll with
	 * setSelectionFromTop; row 7 pushed up by 20 pixels saves listIndex 7 and listTop -20. With a
	 * playlist present, its playback state name and current index are stored as well.
	 */
	private void savePlaybackState() {
		
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset is 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist; the receivers and most display updates do nothing unless this holds.
	 */
	final boolean isPlaylistActive() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The share text is chosen in this order: the service's now-playing text plus a shareable URI,
	 * then the shown playlist's current item, then the activity title. If the service has a track
	 * but yields neither text nor URI, the playlist branch is skipped and the activity title is
	 * used.
	 */
	private Intent buildShareIntent() {
    	
    	// If there is a current track playing, use its title.
    	
    	String shareTitle = "";
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		
    		String title = audioService.getNowPlayingText();
    		// The no-track placeholder is never shared as a title.
    		if (title != null &&
    			title.length() > 0 &&
    			!title.equals(getString(R.string.no_track))) {
    			
    			shareTitle = getString(R.string.listening_to, title);
    		}

    		AudioItem item = audioService.getCurrentItem();
    		if (item != null) {
    			if (item.hasShareableUri()) {
    				if (shareTitle.length() > 0) {
    					shareTitle = shareTitle + " ";
    				}
    				shareTitle += item.getUri();
    			}
    		}
    	}
    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareTitle = describeTrack(playlist.getCurrentItem());
    	}
    	
    	if (shareTitle.length() == 0) { 
        	String title = ActionBarHelper.getActivityTitle(this, themeStyle);
        	shareTitle = getString(R.string.listening_to, title);
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
        return intent;
	}
	
	/**
	 * If the menu has not been created yet, the request is kept in progressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		
		 if (refreshItem != null) {
			 refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			 progressWhenReady = false;
		 }
		 else {
			 progressWhenReady = true;
		 }
	}
	
	/**
	 * Any pending request is also cleared, so the spinner does not appear later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. A position of -1 shows 0:00, and while
	 * the service is playing, positionUpdater is posted to run one second later. The title is only
	 * set when the title view has been cleared, as happens after playTrack or onStop.
	 */
	final void updateNowPlaying() {
		
		if (audioService != null && isPlaylistActive()) {
			
			if (audioService.hasCurrentTrack()) {
				int currentPos = -1;
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPos));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00"); // No current streaming track
			}

			// Update pause/play button
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Sends the current playlist to the playlist manager to be written to the same file that
	 * loadPlaylist and expandPlaylist use.
	 */
	final void savePlaylist() {
		
		Intent playlistManager = new Intent("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.action.SAVE", 
    			null, this, Radio56353_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56353_playlist.json");
		playlistManager.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(playlistManager);
	}

	@Override
	protected void onActivityResult(int req, int res, Intent intent) {

		super.onActivityResult(req, res, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the play action with the playlist's current
	 * index, or 0 when there is no playlist. Prev and next go through the service only when it
	 * holds this playlist; otherwise they move the local playlist and redraw the rows. Repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				
			    audioService.refresh();
			    
		        Intent serviceIntent = new Intent(audioService.getPlayAction(),
		        		null, this, audioService.getClass());
		        
		        int index = 0;
		        if (playlist != null) {
		        	index = playlist.getCurrentIndex();
		        }
		        
		        serviceIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
		        serviceIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
		        startService(serviceIntent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
		        		null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
		        		null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
		        		null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				
				ListAdapter adapter = getListAdapter();
				BaseAdapter baseAdapter = (BaseAdapter)adapter;
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
		        		null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				
				ListAdapter adapter = getListAdapter();
				BaseAdapter baseAdapter = (BaseAdapter)adapter;
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			
			PlaylistMode currentMode = getPlaybackMode();
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (currentMode == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			}
			else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			RepeatMode currentMode = PodcastPreferences.getRepeatMode(this);
			
			switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
		
	}

	/**
	 * The menu item id carries the list position, and the group id picks the action; the position
	 * plus positionOffset gives the playlist index. Of the groups handled here,
	 * onCreateContextMenu in this class only adds 1, 2, 3, 4 and 6. Groups not matched below go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		final int position = item.getItemId();
		int expandedPosition = -1;
		boolean handled = false;
		if (position != -1) {
			expandedPosition = position + positionOffset;
			
			switch (item.getGroupId()) {
			
				// Resets the stored progress for the track to 0, and rewinds it first when it is
				// the service's current track. The rows are redrawn only when something changed.
				case 18:
					boolean deleted = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(expandedPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.rewind();
							deleted = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(expandedPosition), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(expandedPosition), 0);
							deleted = true;
						}
						if (deleted) {
							ListAdapter adapter = getListAdapter();
							BaseAdapter baseAdapter = (BaseAdapter)adapter;
							if (baseAdapter != null) {
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19: // Delete saved file
					if (playlist != null) {
						
						AudioItem dlItem = playlist.getItem(expandedPosition);
						if (dlItem != null) {
							// With the cache service bound, the cached copy for the item's URI is
							// deleted directly.
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(dlItem.getUri());
							}
							else {
								// No bound service, send an intent to delete the file.
								Intent deleteIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
										null, this, AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", dlItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				case 1:
					// Each sound type is only set when its flag allows it, but the item counts as
					// handled either way.
					if (ringtoneAllowed) {
						setAsSound(expandedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case 2:
					if (notificationAllowed) {
						setAsSound(expandedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case 3:
					if (alarmAllowed) {
						setAsSound(expandedPosition, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
					
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
				    	if (playlist != null) {
				    		AudioItem shareItem = 
				    			playlist.getItem(expandedPosition);
				    		
				    		if (shareItem != null) {
				    	    	String title = describeTrack(shareItem);
				    	        // describeTrack returns an empty string when the item has no title
				    	        // or URI; the activity title is shared instead.
				    	        if (title.length() == 0) { 
				    	        	title = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeStyle));
				    	        }
				    	        String shareTitle = title;
				    	        
				    	        shareIntent = new Intent(Intent.ACTION_SEND);
				    	        shareIntent.setType("text/plain");
				    	        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				    		}
				    		else {
				    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
				    	}
				    	else {
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}
				    	
				    	if (shareIntent != null) {
				    		startActivity(shareIntent);
				    	}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						
						AudioItem curItem = playlist.getItem(expandedPosition);
						if (curItem != null) {
							boolean isLiveStream = curItem.getType().isLiveStream();
							// onPrepareDialog for dialog 3 reads trackInfoItem to choose and start
							// the loader, so it must be set before showDialog.
							trackInfoItem = curItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null) {
						
						AudioItem dlItem = playlist.getItem(expandedPosition);
						// Live streams and items that are not downloadable are skipped; group 11
						// downloads with autoplay and group 12 without.
						if (dlItem != null && dlItem.isDownloadable() && !dlItem.getType().isLiveStream()) {
							
							if (audioCacheService != null) {
								audioCacheService.startDownload(dlItem.getUri(), false, true);
							}
							else {
								// No bound service, send an intent to start
								// downloading.
								Intent playIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								playIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", dlItem.getUri());
								playIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
								startService(playIntent);
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						
						AudioItem dlItem = playlist.getItem(expandedPosition);
						if (dlItem != null && dlItem.isDownloadable() && !dlItem.getType().isLiveStream()) {
							
							if (audioCacheService != null) {
								audioCacheService.startDownload(dlItem.getUri(), false, false);
							}
							else {
								// No bound service, send an intent to start
								// downloading.
								Intent dlIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", dlItem.getUri());
								dlIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
								startService(dlIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						
						AudioItem cItem = playlist.getItem(expandedPosition);
						if (cItem != null) {
							audioCacheService.cancelDownload(cItem.getUri());
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the track at the index.
				case 14:
					playTrack(expandedPosition);
					handled = true;
					break;
				case 15:
					playTrack(expandedPosition);
					handled = true;
					break;
				case 16:
					// Pause and stop apply only when the service holds this playlist and the index
					// is its current track.
					if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(expandedPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
				        		null, this, audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(expandedPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
				        		null, this, audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
			}
		}
		
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Inflates the radio controls, wires the play, pause and stop buttons, themes the action bar
	 * and restores the saved fields. It then gets a playlist: an expandable one is requested from
	 * the playlist manager, and a fixed one is built straight from the resource arrays. If the
	 * manager is already loading, no new request is made and only the refresh action and the
	 * spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, which leaves the inflated layout with the id of its own root.
			stub.setInflatedId(-1); // Same ID

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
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
		
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeStyle);
		}
		
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		View bgFrosting = findViewById(R.id.background_frosting);
		if (bgFrosting != null) {
			bgFrosting.setBackgroundColor(0x7f333333);
		}
		
		boolean retainedTask = false;
		
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An open dialog or an unfinished lookup makes the load below use a maximum age of 0.
			retainedTask = trackInfoItem != null || showingTrackInfo;
			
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
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		if (!Radio56353_PlaylistManager.isLoading(this)) {
			 
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio56353_track_types, R.array.Radio56353_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when track info was shown or being fetched, and one day
				// otherwise: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist(retainedTask || showingTrackInfo ? 
    				0 :
    				24 * 60 * 60 * 1000); // One day
			}
			else {
            
				// A playlist that needs no expanding is built synchronously and shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder
					.setId("Radio56353/radio_playlist_337041_283381_56353")
					.addTracks(this, R.array.Radio56353_track_files, 
							R.array.Radio56353_track_titles,
							R.array.Radio56353_track_descriptions,
							R.array.Radio56353_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaybackMode())
	        		.setRepeatMode(RepeatMode.OFF)
	        		.setOwner(getClass().getName())
					.build();

				updateList(lv);
			}
		}
		else {
        	
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, 
        				R.array.Radio56353_track_types,
        				R.array.Radio56353_track_files);
        		if (playlistExpandable) {
        			needRefreshAction = true; 
        		}
        	}
        	
        	// An expansion that is already running gets its spinner back.
        	if (Radio56353_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}
	
	/**
	 * Adds a header and entries for the long-pressed row, using the row position as the item id so
	 * onContextItemSelected can find the track again. Nothing is added when the position is not a
	 * valid playlist index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		final int position = info.position + positionOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
		
			String itemTitle = null;
			AudioItem contextItem = playlist.getItem(position);
			if (contextItem != null) {
				itemTitle = contextItem.getTitle();
			}
			
			if (contextItem != null) {
				menu.setHeaderTitle(itemTitle);
				// Track info is only offered when an item exists at the position.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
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

	/**
	 * Dialog 2 shows the track details and keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
	 * the details load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		
			case 0:
				return DialogFactory.create(this);
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
				   .setPositiveButton(android.R.string.ok, new DismissClickListener2(this))
				   .setOnCancelListener(new CancelPlaybackListener2(this))
					.create();
			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new CancelLoadListener2(this));
				return progressDlg;
			default:
				break;
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * The share action is kept only when shareEnabled is set, and its intent is built now. The
	 * refresh action is kept only when needRefreshAction is set, and a spinner requested before
	 * the menu existed is shown once refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem item = null;
		if (shareEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			item = menu.findItem(R.id.refresh);
			refreshItem = item;
			
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track-info task, drops the item and the service reference, and releases the
	 * background view's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int expandedPosition = position + positionOffset;
				
		// A negative position after adding positionOffset is ignored.
		if (expandedPosition >= 0) {
			playTrack(expandedPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
			        		null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so updateList can restore it when
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
		        startActivity(buildShareIntent());
		        handled = true;
		        break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// Items not handled here go to ActionBarHelper and then to the superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || 
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		super.onPause();
		// Scroll position and playback state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();

		configChanging = false;
	}

	/**
	 * For dialog 2, each field shows its heading, divider and text together, or hides all three
	 * when it is empty, and a missing title shows the no-title string. For dialog 3, the loader
	 * for trackInfoItem starts and is kept in pendingTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {

		super.onPrepareDialog(id, dlg);
		
		if (id == 2) { // Track info
			
			if (showingTrackInfo && trackInfoView != null) {
			
				TextView tv = null;
				
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = 
					trackInfoView.findViewById(R.id.artist_heading);
				
				View divider =
					trackInfoView.findViewById(R.id.artist_line);
				
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Scroll, but wait for updating to complete
							sv.post(new ScrollToPositionRunnable2(this, sv));
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { // Getting track info
			
			AudioItem item = trackInfoItem;
			
			if (item != null) {

				// Live streams are read from their URI by DownloadTask2 with a MetadataListener;
				// other items go through TrackInfoLoadListener2 with an asset or file loader.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataListener listener = new MetadataListener(this, item);
					DownloadTask2 task = new DownloadTask2(listener);
					pendingTask = task;
					task.execute(item.getUri());
				}
				else {
					trackInfoItem = item;
	            	TrackInfoLoadListener2 listener = new TrackInfoLoadListener2(this, item);
	            	if (item.isAsset()) {
	                	AssetLoadTask task = new AssetLoadTask(listener);
	                	pendingTask = task;
	                	try {
	                		
	                		String trackFilename = item.getUri();
	                		// Assets are opened under the playlist folder when it is non-empty, so
	                		// folder tracks and URI a.mp3 open tracks/a.mp3.
	                		String playlistFolder = playlist != null ? playlist.getFolder() : null;
	                		if (playlistFolder != null &&
	                			!"".equals(playlistFolder)) {
	                			
	                			trackFilename = playlistFolder +
	                				 "/" + trackFilename;
	                		}
	                		
	                		task.execute(getAssets().openFd(trackFilename));
	                	}
	                	catch (IOException ex) {
	                		// If the asset cannot be opened, the pending state is cleared and
	                		// PlayTrackRunnable2 is posted for the item.
	                		ex.printStackTrace();
	                		pendingTask = null;
	                		trackInfoItem = null;
	                		
	                		// Here if getAssets fails
	                		if (handler != null) {
	                			handler.post(new PlayTrackRunnable2(this, item));
	                		}
	                	}
	                }
	            	else {
	                	FileTask task = new FileTask(listener);
	                	pendingTask = task;
	                	task.execute(item.getUri());
	                }
				}
			}
			else {
				// Without an item, the error runnable is posted instead of starting a task.
				if (handler != null) { 
	        		handler.post(new TrackInfoErrorRunnable2(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, a stored EXPANDED status starts a new expansion, and SAVED
	 * starts a load with a one-day maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.restartSession();
        	
        	PlaylistStatus status = Radio56353_PlaylistManager.getSavedStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(24 * 60 * 60 * 1000);
        	}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The list state is kept for onResume, which applies it and then clears it.
		listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {

	    super.onResume();

	    if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
	    
	    ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {

		// Flags a configuration change before returning the superclass value.
		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate and onRestoreInstanceState read back; the dialog scroll
	 * offset is only refreshed while the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action unless a bind is done or pending, then
	 * registers the three receivers if they are not registered yet. Last it refreshes the
	 * now-playing display, which does nothing until the service is available and holds this
	 * playlist.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		ActivityTracker.onStart(this);
		
		ActionBarHelper.applyTheme(getSupportActionBar(), themeStyle);
		
		streamType = PodcastPreferences.getPlayerType(this);

		if (!bound && !binding) {

			binding = true;
			// Just make sure that the service is started
			Intent serviceIntent = new Intent("com.mivorio.dev283381.app337041.audio.action.START",
	        		null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once and set to null in onStop, so registration and
		// unregistration stay paired.
		if (audioServiceReceiver == null) {

			// Set up a filter for the actions we need to handle
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio56353$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {

			// Set up a filter for the actions we need to handle
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio56353$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio56353$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the load task and
	 * unbinds. It then unregisters every receiver, drops the cached title view and seek bar so
	 * they are looked up again, and hides the spinner.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			
			if (!Radio56353_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinding also covers a bind still pending; both flags are then cleared so onStart binds
		// again.
		if (bound || binding) {
			unbindService(audioConnection);
			bound = false;
			binding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// With the title view cleared, the next updateNowPlaying sets the title again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();

		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {

		AudioService service = audioService;
	}
}
