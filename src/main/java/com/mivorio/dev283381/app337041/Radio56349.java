/*
 * Runs the radio list screen: it shows a playlist, controls playback through a bound AudioService,
 * and keeps the list, title and clock up to date. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. Expandable playlists are loaded, expanded
 * and saved by the Radio56349_PlaylistManager service, and its results arrive as broadcasts that
 * replace the playlist field. Buttons, menus and context menu items send intents to the audio,
 * cache and ringtone services. Track information is loaded by a task started from the progress
 * dialog and shown in a second dialog.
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
 * onClick is the listener for every control button; it dispatches on the view id.
 */
public class Radio56349 extends SherlockListActivity implements View.OnClickListener {

	boolean playOnConnect = false;
        
	/**
	 * Runs track-info results and error toasts on the main thread from onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();

        /**
         * The same connection object is passed to both bindService and unbindService, so it must
         * not be replaced while a bind is outstanding.
         */
        private ServiceConnection audioServiceConnection = new RadioPlayerConnectionAlt(this);
    
        private ServiceConnection audioCacheConnection = new RadioCacheConnectionAlt(this);
    
        private Radio56349$AudioServiceReceiver audioServiceReceiver;
        private Radio56349$SetRingtoneReceiver ringtoneReceiver;
        private Radio56349$PlaylistManagerReceiver playlistReceiver;
    
        /**
         * The task loading track information; onDestroy cancels it.
         */
        TrackInfoTask currentTask;
        private RadioCacheSyncTask backgroundTask;
        private TextView trackTitleView;
        TextView timeText;
        SeekBar seekBar;
        /**
         * The last text given to setTrackTitle. It is saved across recreation and compared with
         * the no-track string by the audio receiver.
         */
        String statusText;
    
        
        private View trackInfoView;
        
        /**
         * Decides whether onPrepareDialog fills the track-info dialog's fields; it is saved and
         * restored with the instance state.
         */
        boolean showingTrackInfo;
        
        /**
         * The item whose information is being loaded. While it is set after recreation, onCreate
         * loads the saved playlist with no age limit.
         */
        AudioItem trackInfoItem;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        int trackInfoScrollY;
    
        /**
         * The playlist shown by the list. The playlist receiver replaces it when a load or
         * expansion finishes, and it is passed to the audio service on play.
         */
        Playlist playlist;
        TrackInfoLoader playlistLoader;
        
         
        private ImageButton pauseButton, playButton;
        private ImageButton stopButton;
        private ImageView imageView;
        /**
         * List view state from the saved instance; onResume applies it once and then clears it.
         */
        private Parcelable listState;

        /*
         * Context menu options.
         */
        private boolean ringtoneAllowed = false;
        private boolean notificationAllowed = false;
        private boolean alarmAllowed = false;
        /**
         * shareAllowed gates the share entry of the context menu. shareEnabled decides whether the
         * options menu keeps a share action provider or drops the share item.
         */
        private boolean shareAllowed = true;
        private boolean shareEnabled = false;
        AudioService audioService;
        AudioCacheService audioCacheService;

        /**
         * -1 marks a colour not yet resolved; onCreate fills it from the action bar theme.
         */
        int themeColor = -1;
        /**
         * Blinks while paused: the Paused state starts it, and Preparing, Playing and Stopped stop
         * it.
         */
        ProgressController progressIndicator = new ProgressController(new BlinkTaskAlt(this));
    
        private PlayerType playerType = PlayerType.STREAM;
        private Toast toast = null;
	/**
	 * Set while the activity hands over a configuration instance, and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set when bindService is called and cleared in onStop. onStart binds only when neither this
	 * flag nor serviceBound is set, which avoids a second bind while the first is pending.
	 */
	private boolean bindRequested = false;
	boolean audioCacheBound;
	boolean serviceBound = false;
        /**
         * True when the track resources call for expansion; only then is the playlist loaded,
         * expanded or saved through the manager service.
         */
        private boolean playlistExpandable;
        /**
         * Records that the spinner was requested before the refresh menu item existed, so
         * onCreateOptionsMenu shows it later.
         */
        private boolean refreshInProgress;
        private boolean refreshNeeded;
        private MenuItem refreshMenuItem;
        
        /**
         * Posted on the time text one second later by updateNowPlaying while the service is
         * playing.
         */
        Runnable timeUpdater = new ProgressUpdaterAlt(this);
        
	/**
	 * Added to a list position to get a playlist index, in item clicks and in both context menu
	 * methods.
	 */
	private int positionOffset;
    
    /*
     * Hands the given playlist to the audio service, keeping the service's
     * current track when the playlist matches the one it is playing.
     */
    static void applyPlaylist(Radio56349 radio, Playlist playlist) {
		// Nothing happens unless both the service and the playlist exist; when the service has no
		// playlist yet, it simply receives this one.
		if (radio.audioService != null && playlist != null) {
			Playlist currentPlaylist = radio.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// When the service is playing some other copy of the same playlist, its current
				// track is carried over. A different playlist makes the method return and leaves
				// the service alone.
				if (!currentPlaylist.matches(radio.playlist)) {
					if (!currentPlaylist.isSamePlaylist(playlist)) return;
					
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the item being
					// played. Otherwise the playing item is looked up in the new playlist, first
					// as an item and then by URI.
					if (currentIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(currentIndex), radio.audioService.getCurrentItem())) {
						AudioItem currentItem = radio.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that stays at -1, or falls outside the list, leaves the new
					// playlist's current index as it was.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the list draws the current row as
				// playing or paused.
				playlist.setPlaybackState(radio.audioService.getState());
			}
			
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}    	
    }
    
    /**
     * Builds share text from an item: the title, then album, artist and year in parentheses, then
     * the URI when it is shareable. For example, title "Song", album "Live" and artist "Band" give
     * "Song (Live, Band)". With no title the URI alone is used.
     */
    private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description+= ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				description = item.getUri();
				if (description == null || description.length() == 0) {
					description = "";
				} else {
					description = item.getUri();
				}
			}
		}
		// Empty text stays empty, so callers can test its length and fall back to the activity
		// title.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);
    	
		// Binding with BIND_AUTO_CREATE creates the service if needed; the player-type extra
		// travels with the intent.
		if (!serviceBound && !bindRequested) {
			/*
			 * Bind to the audio service.
			 */
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, Radio56349.this, AudioService.class);
			i.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);    		
		}
    	
		/*
		 * Broadcast receivers
		 */
        if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Radio56349$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new Radio56349$SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new Radio56349$PlaylistManagerReceiver(this);
    		if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }        
        // When the service is already bound, this refreshes the title, clock and buttons;
        // otherwise updateNowPlaying does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
    	super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so no
        // second save request overlaps the first.
        if (playlistExpandable) {
            if (!Radio56349_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (backgroundTask != null) {
        	backgroundTask.cancel(true);
        	backgroundTask = null;
        }
    	// Unbinding also covers a bind that was requested but not yet connected, and resetting
    	// both flags lets the next onStart bind again.
    	if (serviceBound || bindRequested) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}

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
    	
    	// The cached views are cleared so that setTrackTitle, updateNowPlaying and the Stopped
    	// handler look them up again.
    	trackTitleView = null;
    	seekBar = null;
        hideRefreshProgress();
        ActivityTracker.stopSession();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Stops the track-info task so its callback no longer updates this finished activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }
    
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
    	// Writes the scroll position and playback state to preferences; updateList reads the
    	// position back when the adapter is set up again.
    	saveListPosition();
    	retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the list state once, after onRestoreInstanceState set it, then clears it so a
        // later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.restartSession();
            // After a restart the manager's last status picks the action: an expanded playlist is
            // expanded again, and a saved one is reloaded if it is no older than one day.
            PlaylistStatus status = Radio56349_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
            
    @Override
    protected void onUserLeaveHint() {
         if (audioService != null) {
         }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// This state is also stored in listState and restored directly in onResume.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset of the track-info text is saved only while the dialog is showing.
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
        // The pending-spinner flag is saved so that a recreated menu shows the spinner again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private void saveListPosition() {
		// The first visible row and the pixel offset of its top. For example, row 5 scrolled 20
		// pixels past the top gives index 5 and top -20, which updateList passes back to
		// setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top = child == null ? 0 : child.getTop();		
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
    			if (playlist != null) {
    				// The playback state and current track index are stored as well, but only when
    				// a playlist exists.
    				editor.putString("playerState", playlist.getPlaybackState().name());
    				editor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
				editor.commit();
			}
		}
	}
	
	/*
	 * It is considered to be the current playlist if it matches the
	 * playlist of the audio service.
	 */
	final boolean isCurrentPlaylist() {
		// False when either the service or the playlist is missing; otherwise the playlists' own
		// matches test decides.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	final void updateNowPlaying() {
		if (audioService != null && isCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is taken from the service only when the title view is unset, as it is
				// after onStop or playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the clock shows 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				// The updater is only scheduled while the service is playing, so a paused clock
				// stays frozen.
				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(timeUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			// setPlaybackButtons shows the pause button only when the service is playing and
			// isCurrentPlaylist still holds.
			setPlaybackButtons(audioService.isPlaying());
		}
	}

    private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the playlist goes to the service, so the service starts on
			// the tapped track.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				// Auto-play is turned off first; the play intent then names the track index
				// explicitly.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the view makes the next updateNowPlaying reload the title from the
				// service.
				trackTitleView = null;
				// When the service is not bound yet, the same intent binds it and the connection
				// refreshes the UI; otherwise the UI is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
    	}
    }

    /**
     * Triggered by tapping on an item in the list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// A negative index is ignored, so a click never reaches playTrack with a position below
    	// zero.
    	int index = positionOffset + position;
    	if (index >= 0) {
    		playTrack(index);
    	}
		super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

		// The control bar is inflated from a stub into the radio control layout; when inflation
		// gives no view, the stub is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}
        // Each button is looked up only when not already cached, and this activity receives its
        // clicks.
        if (playButton == null) {
     		playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(Radio56349.this);
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(Radio56349.this);
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(Radio56349.this);
        
        if (themeColor == -1) {
        	themeColor = ActionBarHelper.getThemeStyle(this);
        }
        
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ActionBarHelper.setHomeEnabled(ab, false);
        	ActionBarHelper.applyTheme(ab, themeColor);
        }
        
        
        ListView list = getListView();
        registerForContextMenu(list);
        
    	View trueBackground = findViewById(R.id.background_frosting);
    	if (trueBackground != null) {
    		trueBackground.setBackgroundColor(0x7F333333);
    	}
        
        // On recreation the track info, title and refresh flags are restored before the playlist
        // decision below.
        if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When the manager is idle, the resource arrays decide whether an expandable playlist is
		// loaded from the saved file or a fixed playlist is built and shown at once.
		if (!Radio56349_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56349_track_types, R.array.Radio56349_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old is reused unless track info is being restored.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 86400000L);
            } else {
                // The fixed playlist is built from the title, description and type arrays, and
                // takes the current playlist mode with repeat off.
                playlist = new PlaylistBuilder(this).setId("Radio56349/radio_playlist_337041_283381_56349").addTracks(this, R.array.Radio56349_track_files, R.array.Radio56349_track_titles, R.array.Radio56349_track_descriptions, R.array.Radio56349_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                updateList(list);
            }
		}
		else {
            // The manager is still working, so its broadcast will deliver the playlist. The flags
            // are computed here only on a fresh start, because a recreated screen restored them
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio56349_track_types, R.array.Radio56349_track_files);
                refreshNeeded = playlistExpandable;
            }
    		// An expansion still in progress keeps the spinner shown; showRefreshProgress defers
    		// it until the menu exists.
    		if (Radio56349_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
		}
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	ActivityTracker.onCreate(this);
    	AppHelper.init(this);
    }    

    void updateList(ListView list) {
    	// The first call creates the adapter; later calls swap in the new playlist, then scroll
    	// back to the position saved in onPause.
    	if (list != null) {
    		ListAdapter adapter = getListAdapter();
    		if (adapter == null) {
    			adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56349);
    			setListAdapter(adapter);
    		}
    		else {
    	        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
    	        if (playlistAdapter != null) {
    	        	playlistAdapter.setPlaylist(playlist);
    	        }
    		}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	// Dialog 2 shows track information in an inflated view that onPrepareDialog fills; dialog
    	// 3 is the progress dialog whose preparation starts the load.
    	switch(id) {
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	case 2:
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new RadioLoadOkListener(this))
			.setOnCancelListener(new RadioLoadCancelListener(this))
			.create();
    		break;
    	case 3:
    		ProgressDialog progress = new ProgressDialog(this);
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		progress.setOnCancelListener(new RadioLoadTaskCancelListener(this));
    		dialog = progress;
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
		return dialog;
	}   
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the share item gets a provider with a history file and the current
        // share intent; otherwise the item is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
            	shareProvider.setShareHistoryFileName("share_history.xml");
            	shareProvider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when a refresh is needed. A spinner requested before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each field row (heading, line and text) appears only when its value is non-empty; a
    	// missing title shows a placeholder string instead.
    	if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (tv != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				tv.setText(trackInfoTitle);
        			}
        			else {
        				tv.setText(getString(R.string.track_has_no_title));
        			}
        		}

        		View heading = trackInfoView.findViewById(R.id.artist_heading);
        		View line = trackInfoView.findViewById(R.id.artist_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (tv != null) {
        				tv.setText(trackInfoArtist);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (tv != null) tv.setVisibility(View.GONE);
        		}
        		
        		heading = trackInfoView.findViewById(R.id.album_heading);
        		line = trackInfoView.findViewById(R.id.album_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (tv != null) {
        				tv.setText(trackInfoAlbum);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (tv != null) tv.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.year_heading);
        		line = trackInfoView.findViewById(R.id.year_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (tv != null) {
        				tv.setText(trackInfoYear);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (tv != null) tv.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		line = trackInfoView.findViewById(R.id.shoutcast_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (tv != null) {
        				tv.setText(trackInfoShoutcast);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (tv != null) tv.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.description_heading);
        		line = trackInfoView.findViewById(R.id.description_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (tv != null) {
        				tv.setText(trackInfoDescription);
        				tv.setVisibility(View.VISIBLE);
        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
        					// The scroll position is restored after layout, by a runnable posted
        					// on the scroll view.
        					scrollView.post(new RadioScrollRunnable2(this, scrollView));
        				}
        			}
        		}
        		else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (tv != null) tv.setVisibility(View.GONE);
        		}
        	}
    	}
    	else if (id == 3) {
    		AudioItem item = trackInfoItem;
    		if (item != null) {
    			// Live streams read metadata from the stream URI, assets are opened from the
    			// assets folder, and other items are read as files.
    			if (item.getType().isLiveStream()) {
    				trackInfoItem = item;
    				DownloadTask2 streamTask = new DownloadTask2(new RadioMetadataCallbackAlt(this, item));
    				currentTask = streamTask;
    				streamTask.execute(item.getUri());
    			}
    			else {
    				trackInfoItem = item;
    				RadioTrackInfoCallbackAlt callback = new RadioTrackInfoCallbackAlt(this, item);
    				if (item.isAsset()) {
    					AssetLoadTask assetTask = new AssetLoadTask(callback);
    					currentTask = assetTask;
    					try {
    						String filename = item.getUri();
    						String folder = playlist != null ? playlist.getFolder() : null;
    						// An item in a playlist folder is opened as folder/name, so folder
    						// "radio" with URI "a.mp3" becomes "radio/a.mp3".
    						if (folder != null && !"".equals(folder)) {
    							filename = folder + "/" + filename;
    						}
    						AssetFileDescriptor fd = getAssets().openFd(filename);
    						assetTask.execute(fd);
    					}
    					catch (IOException fnf) {
    						fnf.printStackTrace();
    						// When the asset cannot be opened, the task and item are cleared and
    						// the updater is posted with the item, so the dialog flow still ends.
    						currentTask = null;
    						trackInfoItem = null;
    						if (uiHandler != null) {
    							uiHandler.post(new RadioTrackInfoUpdater(this, item));
    						}
    					}
    				}
    				else {
    					FileTask fileTask = new FileTask(callback);
    					currentTask = fileTask;
    					fileTask.execute(item.getUri());
    				}
    			}
    		}
    		else {
    			// With no item selected, only an error toast is posted.
    			if (uiHandler != null) {
    				uiHandler.post(new RadioTrackInfoErrorToast2(this));
    			}
    		}
    	}
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch(item.getItemId()) {
        case R.id.share: {
            startActivity(buildShareIntent());
            handled = true;
            break;
        }
        case R.id.stop: {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, Radio56349.this, audioService.getClass());
				startService(intent);
        	}
        	handled = true;
        	break;
        }
        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can return to it.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        // The shuffle entries leave handled false, so the action bar helper and the superclass
        // still see the event.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
            }
            break;
        }
        case R.id.goto_current_track: {
	        if (playlist != null) {
	            AudioService service = audioService;
	        }
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        }
        }
        // The helper gets the item only when no case here handled it, and the superclass only when
        // the helper did not.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
	private void setPlaylistMode(PlaylistMode mode, String description) {
		if (playlist != null) {
			// The mode is written to the screen's playlist, to the service's playlist and to
			// preferences, so all three agree. A description triggers a toast.
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;
		// The playlist's mode wins; without a playlist the service's mode is used, and without a
		// service the result is SEQUENTIAL.
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			}
			else {
				AudioService service = audioService;
				result = service != null ? service.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}
		
	private void setRepeatMode(RepeatMode mode, String description) {
		// The mode goes to the service, to the playlist and to shared preferences; the repeat
		// button in onClick reads it back from preferences to pick the next mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	
	
    final void savePlaylist() {
        // The manager writes the playlist to the JSON file and reports with PLAYLIST_SAVED, which
        // the receiver takes no action on.
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.SAVE", null, this, Radio56349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56349_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }
 
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.EXPAND", null, this, Radio56349_PlaylistManager.class);
        // The playlist sent has the fixed id but no tracks; the manager adds them from the
        // resource arrays passed below, saves the result and broadcasts PLAYLIST_EXPANDED.
        Playlist playlist = new PlaylistBuilder(this).setId("Radio56349/radio_playlist_337041_283381_56349").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56349_track_files);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56349_track_titles);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56349_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56349_track_types);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56349_playlist.json");
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		    startService(intent);
            // The spinner stays until the receiver gets PLAYLIST_EXPANDED or the ERROR_EXPANDING
            // status.
            showRefreshProgress();
        }
        else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
        }
    }
    
    private void showRefreshProgress() {
        // Once the menu item exists, the spinner is shown at once and the pending flag is cleared.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            // The menu is not ready yet; show the progress once it is created.
            refreshInProgress = true;
        }
    }
 
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The flag is cleared even without a menu item, so a later menu does not show a spinner
        // that is no longer wanted.
        refreshInProgress = false;
    }
    
    private void loadPlaylist(long maxAge) {
        // The manager loads the JSON file if it is no older than maxAge and broadcasts
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.action.LOAD", null, this, Radio56349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56349_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
	
	/**
	 * This determines what actions will appear in the context menu.
	 * 
	 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Menu item ids hold the list position, and onContextItemSelected adds the offset again to
        // find the playlist item. An invalid index gives no entries.
        int index = info.position + positionOffset;
        if (playlist == null || !playlist.isValidIndex(index)) {
        	return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
        	menu.setHeaderTitle(item.getTitle());
			// Group 6 opens track information; groups 1 to 4 are ringtone, notification, alarm and
			// share, each shown only when its flag allows it.
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
        
        /*
         * Ringing options
         */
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
    
    private Intent buildShareIntent() {
    	String extra = "";
        // The service's now-playing text is used first, unless it equals the no-track string,
        // followed by the current item's URI when it is shareable.
        if (audioService != null && audioService.hasCurrentTrack()) {
        	String title = audioService.getNowPlayingText();
        	extra = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, title) : "";
	    	AudioItem item = audioService.getCurrentItem();
	    	if (item != null && item.hasShareableUri()) {
	    		if (extra.length() > 0) {
	    			extra += " ";
	    		}
	    		extra += item.getUri();
	    	}
        }
        else {
            // Without a current service track, the playlist's current item is described instead;
            // empty text falls back to the activity title.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                extra = describeItem(playlist.getCurrentItem());
		    }
		}
        if (extra.length() == 0) {
            extra = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
        }
        Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, extra);
		return sendIntent;
    }
    
	@Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// The group id picks the action and the item id gives the list position, as set in
			// onCreateContextMenu.
			int index = positionOffset + itemId;
			
			/*
			 * Below, the audioService must be checked against null. Since binding is
			 * asynchronous, the audioService just may not be bound yet.
			 */
			switch (item.getGroupId()) {
			case 11: // Cache menu item
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.getType().isLiveStream()) {
						// A bound cache service downloads directly; otherwise a download intent
						// starts the service. Live streams and items that cannot be downloaded are
						// skipped.
						if (audioCacheService != null) audioCacheService.startDownload(ai.getUri(), false, true);
						else {
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			}
			case 12: // Cache menu item
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.getType().isLiveStream()) {
						if (audioCacheService != null) audioCacheService.startDownload(ai.getUri(), false, false);
						else {
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: // Cache menu item
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) audioCacheService.cancelDownload(ai.getUri());
				}
				break;
			}
			case 14: // Move to current item
			{
				playTrack(index);
				break;
			}
			case 15: // Play
			{
				playTrack(index);
				break;
			}
			case 16: // Pause
			{
				if (audioService != null) {
					// Pause and stop are sent only when the item is the current track of the
					// playlist the service is playing.
					if (playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.refresh();
                        	audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 17: // Stop
			{
				if (audioService != null) {
					if (playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.refresh();
	                        audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 18: // Reset
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
			    	// For the track being played, the service rewinds and the cached progress is
			    	// set to zero; for any other track only the cached progress is reset, which
			    	// needs a bound cache service.
			    	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			        	audioService.refresh();
	                    audioService.setAutoPlay(false);
			        	audioService.rewind();
			        	if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(index), 0);
			        	changed = true;
			    	}
			    	else {
			    		if (audioCacheService != null) {
			    			audioCacheService.setProgress(playlist.getItemUri(index), 0);
			    			changed = true;
			    		}
			    	}
			    	// The list is redrawn only when a reset happened, so its progress display
			    	// changes.
			    	if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); 
						}
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						// Deleting goes through the bound cache service when there is one,
						// otherwise through a delete intent.
						if (audioCacheService != null) audioCacheService.deleteFromCache(ai.getUri());
						else {
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", ai.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			
			case 1: // Ringtone
			{
				// Each ringtone-type entry acts only when its permission flag is set, even if the
				// menu showed it.
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification sound
			{
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: // Share
			{
				Intent shareIntent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                        	String extra = describeItem(audioItem);
                            // An item that produces no description is shared with the listening-to
                            // text built from the activity title.
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));
                            }
                        	shareIntent = new Intent();
                    		shareIntent.setAction(Intent.ACTION_SEND);
                    		shareIntent.setType("text/plain");
                    		shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                        }
                        else {
                        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			}
	    	case 6: // Track information
	    	{
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(index);
		    		if (audioItem != null) {
		    			audioItem.getType().isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// it to start the loader.
						trackInfoItem = audioItem;
			    		showDialog(3);
		    		}
	    		}
	    		break;
	    	}
	
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
    }

	private String getTypeLabel(int type) {
		String typeLabel;
		// Only the three ringtone manager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
        	typeLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
        	typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
        	typeLabel = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

    private void setAsRingtone(int index, int type) {
    	// Mounted external storage is required; otherwise a toast names the requested sound type.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		    	if (item != null) {
			    	if (item.getType().isLiveStream()) {
			        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			    	}
		    		else {
		    			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    			// A device whose phone type is NONE counts as having no cellular
		    			// connection; it may not set a ringtone, but notification and alarm sounds
		    			// are still sent to the service.
		    			boolean usingCellConnection = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		    			if (!usingCellConnection && type == RingtoneManager.TYPE_RINGTONE) {
		    				Toast.makeText(Radio56349.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		    			else {
			    			Intent intent = new Intent(this, SetRingtoneService.class);
			    	        intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
			    	        intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    	        intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
			    	        startService(intent);
		    			}
			    	}
		    	}
		    	else {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Shows the pause button while playing, otherwise the play button.
	 */
	final void setPlaybackButtons(boolean toShow) {
		// The pause button shows only while playing this screen's playlist: playing a different
		// playlist still shows the play button.
		boolean show = toShow && isCurrentPlaylist();
        if (playButton == null) {
     		playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
	}

	/**
	 * Returns true if a cached copy of the given uri exists.
	 */
	boolean isCached(String uri) {
		// False when the cache service is unbound or the URI is empty; otherwise it checks that
		// the file at the cache service's path exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

    /**
     * Sets the short title text of the current track.
     * 
     */
    void setTrackTitle(String title) {
    	// The text is kept in statusText even when the title view cannot be found, so it survives
    	// into the saved state.
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Sets the elapsed time value in the UI.
     * 
     * @param text
     */
    void setTimeText(String text) {
    	if (timeText == null) {
    		timeText = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeText != null) {
    		timeText.setText(text);
    	}
    }
    
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
	    	// One toast is created and reused, so quick repeated toggles replace its text instead
	    	// of queuing new toasts.
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
	    	}
		}
	}

    @Override
    public void onClick(View v) {
    	if (v == null) return;
    	int id = v.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.refresh();
    			Intent intent = new Intent(audioService.getPlayAction(), null, Radio56349.this, audioService.getClass());
    	        // The play intent starts at the playlist's current index, or at index 0 when there
    	        // is no playlist.
    	        intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    	        intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
				startService(intent);
    		}
    	}
    	else if (id == R.id.pause) {
    		if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio56349.this, audioService.getClass());
				startService(intent);
    		}
    	}
    	else if (id == R.id.stop) {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, Radio56349.this, audioService.getClass());
    	        startService(intent);
    		}
    	}
    	else if (id == R.id.prev) {
    		// With the service playing this playlist, previous and next go to the service;
    		// otherwise only the local current index moves and the list is redrawn.
    		if (isCurrentPlaylist()) {
    			Intent intent = new Intent(audioService.getPreviousAction(), null, Radio56349.this, audioService.getClass());
    	        startService(intent);
    		}
    		else if (playlist != null) {
    			playlist.previous();
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else if (id == R.id.next) {
    		if (isCurrentPlaylist()) {
    			Intent intent = new Intent(audioService.getNextAction(), null, Radio56349.this, audioService.getClass());
    	        startService(intent);
    		}
    		else if (playlist != null) {
    			playlist.next(AdvanceReason.MANUAL);
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else if (id == R.id.indicator_shuffle_box) {
            // The shuffle box toggles: sequential becomes shuffle, and any other mode becomes
            // sequential.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            }
            else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
    	}
    	else if (id == R.id.indicator_repeat_box) {
    		// The repeat box cycles through the modes stored in preferences: off, then one track,
    		// then all tracks, then off again.
    		switch (PodcastPreferences.getRepeatMode(this)) {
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
}
