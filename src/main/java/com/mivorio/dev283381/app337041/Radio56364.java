/*
 * Activity that lists the tracks of one radio playlist, with play, pause, stop, previous and next
 * buttons, shuffle and repeat toggles, an options menu and a per-track context menu. Playback is
 * driven by start-service intents to a bound AudioService, downloads go to AudioCacheService, and
 * the playlist is built either directly from string-array resources or, when expandable, by
 * Radio56364_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver. onStart
 * binds the audio service and registers three receivers; onStop saves, unbinds and unregisters
 * them. The receivers and helper objects write into the package-visible fields (playlist,
 * audioService, seekBar, statusText), which the UI helpers read. Context-menu item ids carry list
 * positions, and playlistOffset maps a position back to a playlist index.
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

public class Radio56364 extends SherlockListActivity implements android.view.View.OnClickListener
{
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it each time it is shown.
	 */
	private static final int DIALOG_ERROR_LOADING_PLAYLIST = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * File name the playlist manager loads from and saves to.
	 */
	private static final String FILENAME_PLAYLIST = "Radio56364_playlist.json";
	/**
	 * Context-menu group ids; onContextItemSelected dispatches on the group, while the item id
	 * carries the list position.
	 */
	private static final int MENU_GROUPID_SET_RINGTONE = Menu.NONE + 1;
	private static final int MENU_GROUPID_SET_NOTIFICATION_SOUND = Menu.NONE + 2;
	private static final int MENU_GROUPID_SET_ALARM_SOUND = Menu.NONE + 3;
	private static final int MENU_GROUPID_SHARE_THIS_SONG = Menu.NONE + 4;
	private static final int MENU_GROUPID_TRACK_INFO = Menu.NONE + 6;
	private static final int MENU_GROUPID_CACHE_AND_PLAY = Menu.NONE + 11;
	private static final int MENU_GROUPID_CACHE_TRACK = Menu.NONE + 12;
	private static final int MENU_GROUPID_REMOVE_CACHED_TRACK = Menu.NONE + 13;
	private static final int MENU_GROUPID_PLAY_TRACK = Menu.NONE + 14;
	private static final int MENU_GROUPID_PLAY_SELECTED_TRACK = Menu.NONE + 15;
	private static final int MENU_GROUPID_PAUSE_TRACK = Menu.NONE + 16;
	private static final int MENU_GROUPID_STOP_TRACK = Menu.NONE + 17;
	private static final int MENU_GROUPID_CLEAR_PROBLEM_TRACK = Menu.NONE + 18;
	private static final int MENU_GROUPID_REMOVE_CACHED_FILE = Menu.NONE + 19;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getThemeStyle.
	 */
	int actionBarTheme = -1;
	private CacheRefreshTask3 refreshTask;
	SeekBar seekBar;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast statusToast = null;
	private View trackInfoView;
	/**
	 * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean progressPending;
	/**
	 * List scroll state saved in onSaveInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;

	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private TextView trackTitleView;
	private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * bindPending marks a bindService call made before the connection is known to be up, so
	 * onStart does not bind twice; onStop unbinds when either flag is set.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Track-info dialog contents and scroll offset, kept in the instance state so the dialog
	 * reappears filled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
	 * recreated activity shows that dialog again.
	 */
	AudioItem loadingItem;
	TrackInfoTask decodeTask;
	/**
	 * Ringtone, notification and alarm entries default to off, which keeps them out of the context
	 * menu; sharing defaults to on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean hasShareAction = false;
	TextView timeCurrentView;
	private Radio56364$AudioServiceReceiver audioReceiver;
	private Radio56364$SetRingtoneReceiver ringtoneReceiver;
	private Radio56364$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Added to a list position to get the playlist index, in menus, clicks and context items
	 * alike.
	 */
	private int playlistOffset;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored.
	 */
	String statusText;
	boolean listening = false;
	Playlist playlist;
	final private Handler handler = new Handler();
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheAvailable;
	boolean showingTrackInfo;
	TrackInfoLoader pendingLoad;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	private ServiceConnection audioConnection = new AudioServiceConnection5(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection9(this);
	/**
	 * The audio receiver starts controlsHider on pause and stops it on play, stop and prepare;
	 * refreshPlaybackUi posts progressUpdater one second ahead while the service is playing.
	 */
	ProgressController controlsHider = new ProgressController(new BlinkRunnable2(this));
	Runnable progressUpdater = new ProgressUpdateRunnable5(this);


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * ActivityTracker hears of the back press before the default handling finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}


	/**
	 * Buttons send start-service intents to the bound service and do nothing while it is unbound.
	 * Previous and next step the service only when it holds this playlist; otherwise they move the
	 * local cursor and redraw the rows.
	 */
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// The service is given this playlist before the play intent, so play starts from
				// this list at its cursor, or at index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL, shuffle included, switches back to SEQUENTIAL.
				if (currentOrder() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
				// from the stored preference rather than from the playlist.
				RepeatMode mode = PodcastPreferences.getRepeatMode(this);
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}


	/**
	 * An item id of -1 is not one of this menu's entries and goes to the superclass. Otherwise the
	 * id is a list position: position 3 with an offset of 0 addresses playlist index 3. An unknown
	 * group also falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			index += playlistOffset;
			int groupid = item.getGroupId();
			switch (groupid) {
			case MENU_GROUPID_SET_RINGTONE:
				if (ringtoneAllowed) {
					setSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUPID_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUPID_SET_ALARM_SOUND:
				if (alarmAllowed) {
					setSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case MENU_GROUPID_SHARE_THIS_SONG:
				// The shared text comes from formatNowPlaying, falling back to "listening to" plus
				// the activity title when the item yields nothing.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String titleText = formatNowPlaying(selectedItem);
							if (titleText.length() == 0) {
								titleText = getString(R.string.listening_to,
										ActionBarHelper.getActivityTitle(this, actionBarTheme));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_GROUPID_TRACK_INFO:
				// Only loadingItem and the progress dialog are set here; onPrepareDialog starts
				// the actual fetch for loadingItem.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						loadingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUPID_CACHE_AND_PLAY:
				// Only downloadable, non-live items are cached. A bound cache service is called
				// directly; otherwise an intent starts the service with AUTOPLAY true, so playback
				// follows the download.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUPID_CACHE_TRACK:
				// Same as cache-and-play, but with autoplay off in both the direct call and the
				// intent.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUPID_REMOVE_CACHED_TRACK:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;

			case MENU_GROUPID_PLAY_TRACK:
				playTrack(index);
				break;

			case MENU_GROUPID_PLAY_SELECTED_TRACK:
				playTrack(index);
				break;

			case MENU_GROUPID_PAUSE_TRACK:
				// Pause applies only when the chosen row is the current track of the playlist the
				// service holds; autoplay is switched off first.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUPID_STOP_TRACK:
				// Stop follows the same rule as pause: only the service's current track of this
				// playlist, with autoplay off.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUPID_CLEAR_PROBLEM_TRACK:
				// For the service's current track the player is rewound and its cache progress
				// reset to 0; for any other track only the cache progress is reset, which needs
				// the cache service. Rows are redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean success;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (cacheService != null) {
							String filename = playlist.getItemUri(index);
							cacheService.setProgress(filename, 0);
						}
						success = true;
					} else if (cacheService != null) {
						String filename = playlist.getItemUri(index);
						cacheService.setProgress(filename, 0);
						success = true;
					} else {
						success = false;
					}
					if (success) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUPID_REMOVE_CACHED_FILE:
				// Deletion goes through the bound cache service, or through a DELETE intent that
				// starts it when unbound.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(selectedItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	/**
	 * Builds the screen, then picks the playlist source. If the manager is idle, an expandable
	 * playlist is loaded through it and a fixed one is built from resources at once. If the
	 * manager is busy, its reply will arrive by broadcast and only the refresh state is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// NO_ID lets the inflated controls keep the id from their own layout rather than
			// taking the stub's.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsRoot = controlsStub.inflate();
			if (controlsRoot == null) {
				controlsStub.setVisibility(View.GONE);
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
		if (actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setHomeEnabled(bar, false);
			ActionBarHelper.applyTheme(bar, actionBarTheme);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// Gives the frosting view a translucent dark background colour.
			frostingView.setBackgroundColor(0x7f333333);
		}
		boolean showProgressDialog = false;
		// Restores the track-info dialog fields, title, pending spinner and playlist flags from a
		// previous instance.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			loadingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (loadingItem != null) {
				showProgressDialog = true;
			}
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		if (!Radio56364_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56364_track_types,
					R.array.Radio56364_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The playlist's maximum age is 0 when a track-info dialog is pending or showing,
				// otherwise one day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
				loadPlaylist(showProgressDialog || showingTrackInfo ? 0 * 24 * 60
						* 60 * 1000 : 1 * 24 * 60 * 60 * 1000);
			} else {
				playlist = new PlaylistBuilder(this).setId("Radio56364/radio_playlist_337041_283381_56364")
						.addTracks(this, R.array.Radio56364_track_files,
								R.array.Radio56364_track_titles,
								R.array.Radio56364_track_descriptions,
								R.array.Radio56364_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(currentOrder()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				bindListAdapter(listView);
			}
		} else {
			// The expandable flag is computed only on a fresh start; after recreation it came from
			// the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56364_track_types,
						R.array.Radio56364_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio56364_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}


	/**
	 * Items are added with the list position as their id, and onContextItemSelected adds
	 * playlistOffset back. Track info is offered only when the row has an item, and the optional
	 * sound and share entries only when allowed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		index += playlistOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.getTitle());
					menu.add(MENU_GROUPID_TRACK_INFO, info.position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					menu.add(MENU_GROUPID_SET_RINGTONE, info.position, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(MENU_GROUPID_SET_NOTIFICATION_SOUND, info.position,
							Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_GROUPID_SET_ALARM_SOUND, info.position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(MENU_GROUPID_SHARE_THIS_SONG, info.position, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}


	/**
	 * The track-info view is inflated here and kept in trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads for its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
		case DIALOG_ERROR_LOADING_PLAYLIST:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
					.setOnCancelListener(new DialogCancelListener3(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress;
			dialog = progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskListener3(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	/**
	 * The share action item gets a provider and a prepared intent only when hasShareAction is set.
	 * The refresh item stays only for expandable playlists, and a refresh started before the menu
	 * existed shows its spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (hasShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
				sap.setShareHistoryFileName("share_history.xml");
				sap.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Cancels a running track-info task and drops the service, item and frosting references.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;
		if (decodeTask != null) {
			decodeTask.cancel(true);
			decodeTask = null;
		}
		loadingItem = null;
		audioService = null;
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}


	/**
	 * Negative indices are ignored; valid ones start playback through playTrack.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		int index = position;

		index += playlistOffset;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}


	/**
	 * handled short-circuits the ActionBarHelper and superclass handlers. The shuffle entries
	 * leave it false, so those handlers still run after the mode changes. The repeat entries count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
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
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}


	/**
	 * The list position and playback state are saved on each pause, and configChanging resets
	 * because any pending configuration change has now been seen.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		saveListPosition();
		configChanging = false;
	}


	/**
	 * Track info: each section's heading, line and text are shown with the stored value or hidden
	 * together when it is null or empty; a missing title shows the no-title string instead.
	 * Getting track info: a task is chosen by track type and stored in decodeTask so cancel and
	 * onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View seperator = trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				seperator = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				seperator = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				seperator = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				seperator = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out the
						// description.
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToRunnable3(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (seperator != null) {
						seperator.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = loadingItem;
			if (item != null) {
				PlayerType playerType = item.getType();

				// Live streams are read from their URI; other tracks are read from an asset file
				// descriptor or from their URI as a file.
				if (playerType.isLiveStream()) {
					loadingItem = item;
					StreamInfoCallback64 listener = new StreamInfoCallback64(this, item);
					DownloadTask2 task = new DownloadTask2(listener);
					decodeTask = task;
					task.execute(item.getUri());
				} else {
					loadingItem = item;
					ShoutcastInfoListener listener = new ShoutcastInfoListener(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						decodeTask = task;
						try {
							String filename = item.getUri();
							// The asset path is the playlist folder joined to the item URI: folder
							// "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
							// uses the URI alone.
							String folder = playlist != null ? playlist.getFolder() : null;
							String path = folder != null && !"".equals(folder) ? folder + "/"
									+ filename : filename;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared and a
							// runnable is posted to show the info dialog for the item.
							e.printStackTrace();
							decodeTask = null;
							loadingItem = null;
							if (handler != null) {
								handler.post(new ShowInfoDialogRunnable(this, item));
							}
						}
					} else {
						FileTask task = new FileTask(listener);
						decodeTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to load, a runnable that reports the track-info error is posted.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * For expandable playlists only, the manager's stored status decides: EXPANDED re-expands from
	 * resources, SAVED reloads the file with a one-day maximum age, and any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus status = Radio56364_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 * 24 * 60 * 60 * 1000);
			}
		}
	}


	/**
	 * The list state is only kept here; onResume applies it after the list is set up.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		listState = inState.getParcelable("listState");
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}


	/**
	 * Marks a configuration change so the flag holds until the next onPause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}


	/**
	 * The track-info scroll offset is read live from the dialog's scroll view when it is showing,
	 * so the restored dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (loadingItem != null) {
			outState.putParcelable("GettingTrackInfo", loadingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null) {
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * Binds the audio service and registers the audio, ringtone and playlist-manager receivers,
	 * then refreshes the playback controls. Each receiver is registered only when its field is
	 * null, so a second onStart without an onStop does not register it twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), actionBarTheme);
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound) {
			// bindPending stops a second bind while an earlier one has not yet been torn down by
			// onStop.
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio56364$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56364$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio56364$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}


	/**
	 * An expandable playlist is saved unless the manager is already saving. The service is unbound
	 * when bound or pending, and the receivers are unregistered. The title view and seek bar are
	 * dropped so they are looked up again, and a null title view also makes refreshPlaybackUi set
	 * the title anew.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio56364_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		ActivityTracker.stopSession();
	}


	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}


	/**
	 * The adapter is created once and later given the new playlist. The scroll position stored by
	 * saveListPosition is then restored, and missing values of 0 and 0 put the list at its top.
	 */
	void bindListAdapter(ListView listView)
	{
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio56364);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int start = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(start, offset);
			}
		}
	}


	// True when the cache service holds a file for the given track.
	boolean isCachedFileAvailable(String uri)
	{
		// Returns false without touching the file system when the cache service is unbound or the
		// URI is empty.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}


	/**
	 * Builds the "listening to" text for an item. The title comes first, then its artist, album
	 * and year values joined by commas in brackets, then the URI when it is shareable: title
	 * "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". An item without a
	 * title uses its URI alone, and a null item or one with no text returns "".
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String titleText = "";

		if (item != null) {
			String itemName = item.getTitle();
			if (itemName != null && itemName.length() > 0) {
				titleText += itemName;
				String trackTitle = item.getArtist();
				String albumTitle = item.getAlbum();
				String artist = item.getYear();
				boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasTitle || hasAlbum || hasArtist) {
					titleText += " (";
					if (hasTitle) {
						titleText += trackTitle;
						if (hasAlbum) {
							titleText += ", " + albumTitle;
						}
						if (hasArtist) {
							titleText += ", " + artist;
						}
					} else if (hasAlbum) {
						titleText += albumTitle;
						if (hasArtist) {
							titleText += ", " + artist;
						}
					} else if (hasArtist) {
						titleText += artist;
					}
					titleText += ")";
				}
				if (item.hasShareableUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.getUri();
				}
			} else {
				itemName = item.getUri();
				if (itemName != null && itemName.length() > 0) {
					titleText = item.getUri();
				}
			}
		}
		return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
	}


	/**
	 * maxAge goes out as the MAX_AGE_MILLISECS extra with the playlist file name; the result comes
	 * back as a LOADED or NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.LOAD", null,
				this, Radio56364_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * The order is set on both the activity's playlist and the service's playlist, which may be
	 * the same object, and stored as PLAYLIST_MODE. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode order, String message)
	{
		if (playlist != null) {
			playlist.setPlaylistMode(order);
		}
		Playlist aPlaylist = null;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		}
		if (aPlaylist != null) {
			aPlaylist.setPlaylistMode(order);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}


	/**
	 * The service takes the repeat mode through its own setter, and the mode is stored as
	 * REPEAT_MODE; the message rule matches setPlaylistMode.
	 */
	private void setRepeatMode(RepeatMode repeat, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}


	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream. Only then is SetRingtoneService started with the item, folder and sound type. A
	 * ringtone is refused when the device reports no phone radio; a missing TelephonyManager
	 * counts as a phone.
	 */
	private void setSound(int index, int type)
	{
		AudioItem selectedItem;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					PlayerType playerType = selectedItem.getType();
					if (playerType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
						boolean isPhoneNetwork = tMgr == null ||
								tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!isPhoneNetwork && type == RingtoneManager.TYPE_RINGTONE) {
							int id = R.string.unable_to_set_ringtone_on_wifi;

							Toast.makeText(this, id, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * One toast is reused, so quick repeated taps replace its text instead of queuing new toasts.
	 */
	private void showStatus(String message)
	{
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}


	/**
	 * Play and pause are mutually exclusive. Pause shows only when playing is true and the service
	 * holds this playlist, so playback of another list leaves the play button visible.
	 */
	void updatePlayPause(boolean playing)
	{
		boolean showPause = false;

		if (playing) {
			showPause = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * The playlist cursor moves first, then the item is read from the adapter at the same index.
	 * Nothing starts without a bound service. When the connection is not yet up, the play intent
	 * is also used to bind; otherwise the controls refresh at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the title view makes refreshPlaybackUi write the new now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}


	/**
	 * Text sources in order: the service's current track (its now-playing text unless it is the
	 * no-track string, plus its shareable URI), then the playlist's current item through
	 * formatNowPlaying, then "listening to" plus the activity title.
	 */
	private Intent createShareIntent()
	{
		String titleText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String newText = audioService.getNowPlayingText();
			if (newText != null
 && newText.length() > 0
					&& !newText.equals(getString(R.string.no_track))) {
				titleText = getString(R.string.listening_to, newText);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasShareableUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			titleText = formatNowPlaying(item);
		}
		if (titleText.length() == 0) {
			titleText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, actionBarTheme));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
		return intent;
	}


	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String soundTypeName(int type)
	{
		String text;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}


	/**
	 * The time view is looked up lazily and the call does nothing when the layout has no such
	 * view.
	 */
	void setTimeText(String value)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}


	void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}


	/**
	 * When the refresh item does not exist yet, progressPending is set and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshing()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}


	/**
	 * Sends an empty playlist shell with the fixed id, current order and OFF repeat, together with
	 * the track resource array ids, and asks the manager to save after expanding. The result
	 * returns as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.EXPAND", null,
				this, Radio56364_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Radio56364/radio_playlist_337041_283381_56364")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(currentOrder()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56364_track_files);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56364_track_titles);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56364_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56364_track_types);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}


	/**
	 * The order comes from the activity's playlist, then from the service, and defaults to
	 * SEQUENTIAL when neither exists.
	 */
	final PlaylistMode currentOrder()
	{
		PlaylistMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlaylistMode();
			} else if (audioService != null) {
				order = audioService.getPlaylistMode();
			} else {
				order = PlaylistMode.SEQUENTIAL;
			}
		}
		return order;
	}


	/**
	 * Stores the first visible row and the pixel top of the first child: row 12 scrolled 30 px up
	 * stores listIndex 12 and listTop -30, which setSelectionFromTop restores. The playback state
	 * and current index are stored too when a playlist exists.
	 */
	private void saveListPosition()
	{
		int index;
		int offset;

		index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		offset = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Works only while the service holds this playlist. The title is set only when the title view
	 * reference was dropped. A position of -1, or no current track, shows "0:00". progressUpdater
	 * is posted one second ahead while audio plays.
	 */
	final void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int trackPos = audioService.getPosition();
				if (trackPos != -1) {
					setTimeText(TimeFormatter.format(trackPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPause(audioService.isPlaying());
		}
	}


	/**
	 * Clearing progressPending as well stops a later menu creation from showing the spinner again.
	 */
	final void hideRefreshing()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}


	/**
	 * Sends the current playlist, which may be null, to the manager for saving under the playlist
	 * file name.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.action.SAVE", null,
				this, Radio56364_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
}
