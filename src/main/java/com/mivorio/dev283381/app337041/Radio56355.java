/*
 * A list activity that shows a radio playlist with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load it, falling back to an expansion.
 * Results come back as broadcasts to the receivers that onStart registers and onStop unregisters;
 * those receivers write the shared fields playlist, seekBar, statusText and audioService. Context
 * menu items carry list positions, which listOffset turns into playlist indexes. Scroll position
 * and modes persist in shared preferences, and the track info dialog's fields persist in the saved
 * instance state.
 */
package com.mivorio.dev283381.app337041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Radio56355 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The id set on each playlist this activity builds, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Radio56355/radio_playlist_337041_283381_56355";

	/**
	 * The file name the playlist manager is given for load, save and expand requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio56355_playlist.json";

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; each menu item's id is the list position of the row it was opened
	 * on.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;

	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;

	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;

	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Created and registered in onStart, then unregistered and cleared in onStop, so it exists
	 * only between the two.
	 */
	private Radio56355$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask3 loadTask;

	/**
	 * The inflated track info layout, kept so that onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;

	/**
	 * The scroll offset of the track info scroll view, saved only while the dialog shows and read
	 * back in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * The track info strings, saved across recreation; onPrepareDialog hides each row whose value
	 * is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose track info is being fetched; a non-null value in saved state makes onCreate
	 * treat the dialog as showing.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running track info fetch, cancelled in onDestroy and cleared when opening an asset
	 * fails.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the resource arrays need expanding by the playlist manager; in that case onStop
	 * saves the playlist and onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * List scroll state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item; progress calls skip the item
	 * while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A pending request to show progress on the refresh item once that item exists.
	 */
	private boolean progressShowing;

	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean refreshActionNeeded;

	boolean showingTrackInfo;

	/**
	 * Added to each list position to give the playlist index in clicks and context menu actions.
	 */
	private int listOffset;

	/**
	 * The activity's current playlist; the playlist manager receiver replaces it on load or
	 * expansion.
	 */
	Playlist playlist;

	TrackInfoTask backgroundTask;

	/**
	 * Cleared in onStop; resetSeekBar looks it up again when needed.
	 */
	SeekBar seekBar;

	/**
	 * Looked up lazily by setTimeText; startPositionTimer does nothing while it is null.
	 */
	TextView timeCurrentView;

	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop clear it so that updatePlaybackUi
	 * sets the title afresh.
	 */
	private TextView trackTitleView;

	private ImageView frostingView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * The last text passed to setTrackTitle, kept even when no view exists; the receivers compare
	 * it with no_track.
	 */
	String statusText;

	/**
	 * Null until the service connection provides it, and cleared in onDestroy.
	 */
	AudioService audioService;

	private Radio56355$AudioServiceReceiver audioServiceReceiver;

	boolean playlistFileLoaded;

	/**
	 * While this is null, the download and delete actions fall back to starting AudioCacheService
	 * with an intent.
	 */
	AudioCacheService audioCacheService;

	private Radio56355$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not yet read; onCreate reads the theme once.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused toast, so rapid mode changes replace its text instead of queueing new toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Together with serviceBinding this guards binding: onStart binds only when both are false,
	 * and onStop unbinds when either is true, then clears both.
	 */
	boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * These flags gate both the menu entries added in onCreateContextMenu and the matching actions
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Controls whether the options menu keeps the share item with its action provider.
	 */
	private boolean shareEnabled = false;

	boolean pendingAutoplay = false;

	/**
	 * Posts the track info failure and empty-item callbacks so they run after onPrepareDialog
	 * returns.
	 */
	private final Handler mainHandler = new Handler();

	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection playlistConnection = new PlaylistConnection(this);

	/**
	 * startPositionTimer stops this controller and stopPositionTimer starts it, the reverse of
	 * what the names say.
	 */
	ProgressController positionTimer = new ProgressController(new PositionTimerCallback(this));

	/**
	 * Posted on the time view with a one-second delay by updatePlaybackUi while audio is playing.
	 */
	Runnable positionUpdateTask = new PositionUpdateTask(this);

	/**
	 * Used by the audio service receiver to turn a seek position into time text.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	// Fixed feature switches; callers do not use the results.
	static boolean isAutoPlayEnabled() {
		return false;
	}

	static boolean isTimeDisplayEnabled() {
		return true;
	}

	static boolean isNowPlayingTextEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri.
	 */
	static boolean isCached(Radio56355 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the
	// currently playing track selected.
	static void applyPlaylist(Radio56355 radio, Playlist playlist) {
		// Nothing happens without a bound service or a playlist. When the service holds no
		// playlist, the new one is handed over with no index or state copied.
		if (radio.audioService != null && playlist != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The receiver assigns the new playlist to radio.playlist before calling this, so
				// the service's playlist is compared with the incoming copy.
				if (!servicePlaylist.matches(radio.playlist)) {
					// A service busy with an unrelated playlist is left alone.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item; otherwise the current item is looked up in the new copy, first
					// as an item and then by its uri. Example: the service plays item 4 of an old
					// copy; in the reordered new copy that item sits at 2, so indexOf returns 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							radio.audioService.getCurrentItem())) {
						AudioItem item = radio.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search fails this check and leaves the new
					// playlist's index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new copy takes over the service's playback state so its rows show what is
				// actually playing.
				playlist.setPlaybackState(radio.audioService.getState());
			}
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}
	}

	/**
	 * Stops the controller and shows the time view; the pair of calls needs timeCurrentView, so
	 * neither happens before the view is known.
	 */
	static void startPositionTimer(Radio56355 radio) {
		if (radio.positionTimer != null && radio.timeCurrentView != null) {
			radio.positionTimer.stop();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the controller; the receiver calls this for the paused state.
	 */
	static void stopPositionTimer(Radio56355 radio) {
		if (radio.positionTimer != null) {
			radio.positionTimer.start();
		}
	}

	/**
	 * The seek bar is looked up if onStop cleared it; the time text is reset even when no seek bar
	 * exists.
	 */
	static void resetSeekBar(Radio56355 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}

	/**
	 * Each button sends its action to the bound service; with no service bound, play, pause and
	 * stop do nothing.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this activity's playlist first, so the TRACK_INDEX extra
					// refers to it; without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int extra = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
							extra);
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself. Otherwise only
				// the local cursor moves, and the list is redrawn so the highlighted row follows.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.previous();
						ListAdapter listAdapter = getListAdapter();
						if (listAdapter != null) {
							BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						ListAdapter listAdapter = getListAdapter();
						if (listAdapter != null) {
							BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
				// the stored preference rather than from the playlist.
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
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Each precondition failure shows its own toast: no external storage, no playlist, an invalid
	 * index, a live stream, or a ringtone on a device without a phone. When all pass,
	 * SetRingtoneService does the work, and its outcome arrives as a broadcast to the
	 * SetRingtoneReceiver. soundType must be one of the three RingtoneManager types that
	 * getSoundTypeLabel accepts.
	 */
	private void setAsSound(int index, int soundType) {
		// Make sure there is external storage before trying to export
		// the file to the external storage directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Make sure there is a playlist.
			if (playlist != null) {
				// Get the audio item.
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Make sure the audio file is not a
					// streaming audio file.
					if (item.getType().isLiveStream()) {
						String soundTypeText = getSoundTypeLabel(soundType);
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										soundTypeText), Toast.LENGTH_LONG)
								.show();
					} else {
						// A ringtone can only be set on a phone.
						TelephonyManager telephone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// When no TelephonyManager is available, the device is treated as a phone.
						boolean isPhone = true;
						if (telephone != null) {
							int phoneType = telephone.getPhoneType();
							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								isPhone = false;
							}
						}
						// Notification and alarm sounds are allowed on any device; only the
						// ringtone needs phone hardware.
						if (isPhone || soundType != RingtoneManager.TYPE_RINGTONE) {
							// Set the destination sound.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeText = getSoundTypeLabel(soundType);
			String msg = getString(
					R.string.unable_to_set_no_external_storage, soundTypeText);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded before any view lookup so saved state and the receivers see the text
	 * even when the view is missing.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label = null;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * True when the service is bound, this activity has a playlist, and the service holds the same
	 * playlist; it says nothing about whether audio is actually playing.
	 */
	final boolean isPlaylistPlaying() {
		boolean isPlaying = false;
		AudioService audioService = this.audioService;
		if (audioService != null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isPlaying = playlist.isSamePlaylist(servicePlaylist);
			}
		}
		return isPlaying;
	}

	/**
	 * Example: title "Morning Show", year "2012", no album, artist "Band" gives "Morning Show
	 * (2012, Band)". If the item displays its uri, that follows after a space. A non-empty label
	 * is then wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		// A null item yields an empty string, and an empty result is never wrapped in
		// listening_to.
		String label = "";
		if (item != null) {
			label = item.getTitle();
			if ((label != null) && (label.length() > 0)) {
				boolean hasTitle = false;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				String title = item.getYear();
				if ((title != null) && (title.length() > 0)) {
					hasTitle = true;
				}
				String album = item.getAlbum();
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				String artist = item.getArtist();
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				// The parenthesised part is added only when at least one of year (held in title),
				// album or artist is non-empty. Empty fields are skipped, so no stray commas appear.
				if (hasTitle || hasAlbum || hasArtist) {
					label = label + " (";
					if (hasTitle) {
						label = label + title;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasArtist) {
							label = label + ", " + artist;
						}
					} else if (hasAlbum) {
						label = label + album;
						if (hasArtist) {
							label = label + ", " + artist;
						}
					} else if (hasArtist) {
						label = label + artist;
					}
					label = label + ")";
				}
				// The uri follows the title part only for items that have a shareable uri.
				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					String uri = item.getUri();
					label = label + uri;
				}
			} else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}
		if (label.length() > 0)
			label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * The mode is applied to both the activity's and the service's playlist, then persisted by
	 * name under PLAYLIST_MODE; a null or empty status skips the toast, which the options menu
	 * path relies on.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String status) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		AudioService audioService = this.audioService;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}
		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * This persists the repeat mode by name under REPEAT_MODE in the same preferences file as the
	 * playlist mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Show a status message to the user.
		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * The toast is created once and then only its text changes, so a second call replaces the
	 * shown message.
	 */
	private void showToast(String status) {
		if ((status != null) && (status.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * Pause shows and play hides only when playing is true and the service holds this playlist.
	 * Example: playing is true but the service holds another playlist, so play stays visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean isControlPlaylist = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isControlPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isControlPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The adapter is created on the first call and only has its playlist swapped afterwards; the
	 * cast requires the existing adapter to be a PlaylistAdapter. The scroll restore uses the
	 * listIndex and listTop values written by savePlaybackPosition.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				int rowViewResourceId = R.layout.audio_list_row_radio56355;
				Playlist playlist = this.playlist;
				listAdapter = new PlaylistAdapter(this, playlist,
						rowViewResourceId);
				setListAdapter(listAdapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scroll down so it is in the same position.
			// This will only work if the data isn't
			// different.
			SharedPreferences settings = this
					.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * The playlist here is built without tracks; the resource array ids are sent so the manager
	 * can fill it, and SAVE_AFTER_EXPANDING asks it to store the result. The answer is handled by
	 * the playlist manager receiver, which hides the progress shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.EXPAND",
				null, this, Radio56355_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setId(PLAYLIST_NAME)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56355_track_files);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56355_track_titles);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56355_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56355_track_types);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListAdapter(this.getListView());
		}
	}

	/**
	 * The mode comes from the activity's playlist first, then from the bound service, and defaults
	 * to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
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
	 * This stores the first visible row and its pixel top. Example: row 7 scrolled 12 px up gives
	 * listIndex 7 and listTop -12, which refreshListAdapter restores through setSelectionFromTop.
	 * It also stores the playback state and current index when a playlist exists.
	 */
	private void savePlaybackPosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View vItem = this.getListView().getChildAt(0);
		int top = vItem == null ? 0 : vItem.getTop();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					String stateText = playlist.getPlaybackState().name();
					editor.putString("playerState", stateText);
					int index2 = playlist.getCurrentIndex();
					editor.putInt("currentTrack", index2);
				}
				editor.commit();
			}
		}
	}

	/**
	 * The text is chosen in this order: the service's now-playing text (ignoring no_track) with
	 * the shareable uri appended, then the label of the local playlist's current item, and finally
	 * listening_to with the activity title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0 ? getString(R.string.listening_to,
				ActionBarHelper.getActivityTitle(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * This only acts when the service holds this playlist. The title is set only when the title
	 * view has not been looked up yet, which playTrack arranges by clearing it. A position of -1
	 * shows 0:00.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While audio plays, the next position refresh runs one second later on the
					// time view.
					timeCurrentView.postDelayed(positionUpdateTask, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * The item id is the list position of the row; listOffset turns it into a playlist index.
	 * Groups 1 to 6 come from onCreateContextMenu, and groups 11 to 19 handle cache and playback
	 * actions. An unknown group goes straight to super, and an item id of -1 is also passed to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = listOffset + itemId;
			switch (item.getGroupId()) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmAllowed) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					// An empty label falls back to listening_to with the activity title, as
					// createShareIntent does.
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String label = buildTrackLabel(audioItem);
							String shareText = label.length() == 0 ? getString(
									R.string.listening_to,
									ActionBarHelper.getActivityTitle(this, themeId)) : label;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// Showing this dialog runs onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloading is offered only for downloadable items that are not live streams; the
			// direct call's last flag matches the AUTOPLAY extra of the intent fallback.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause and stop act only when the row is the service's current track of this
			// playlist, and autoplay is turned off first.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			// For the current track, the service rewinds and the cached progress resets to 0; for
			// any other row only the cached progress resets. The list redraws only when one of
			// these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// This returns without setting handled, because super decides the result.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen, restores saved fields, then starts the playlist: either a load request to
	 * the manager or a direct build from the resource arrays. Binding the service and registering
	 * receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stubMusicControls = (ViewStub) this
				.findViewById(R.id.music_controls);
		if (stubMusicControls != null) {
			stubMusicControls.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 lets the inflated controls keep the ids from their own layout,
			// which the button lookups below rely on.
			stubMusicControls.setInflatedId(-1);
			View musicControl = stubMusicControls.inflate();
			if (musicControl == null) {
				stubMusicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeId);
		}
		ListView listView = this.getListView();
		// Long-pressing a row opens the menu built by onCreateContextMenu.
		this.registerForContextMenu(listView);

		View frostingIcon = findViewById(R.id.background_frosting);
		if (frostingIcon != null) {
			frostingIcon.setBackgroundColor(0x7F333333);
		}

		// True when the activity is recreated while track info was showing or still being fetched;
		// it forces a fresh playlist load.
		boolean showTrackInfo = false;

		// Restore any state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressShowing = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Load the playlist if possible.
		if (!Radio56355_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56355_track_types,
					R.array.Radio56355_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				int expiration = 24 * 60 * 60 * 1000;
				if (showTrackInfo) {
					expiration = 0;
				}
				requestPlaylistLoad(expiration);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_NAME)
						.addTracks(this, R.array.Radio56355_track_files,
								R.array.Radio56355_track_titles,
								R.array.Radio56355_track_descriptions,
								R.array.Radio56355_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName()).build();
				refreshListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56355_track_types,
						R.array.Radio56355_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Radio56355_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	/**
	 * Entries are added only for a valid playlist index. Each item stores info.position without
	 * listOffset, because onContextItemSelected adds the offset itself.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		Playlist playlist = this.playlist;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					menu.add(MENU_GROUP_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_GROUP_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(MENU_GROUP_SHARE, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dialog 0 is built by DialogFactory; other unknown ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		View view;
		switch (id) {

		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			view = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok,
					new TrackInfoCancelListener55(this));
			builder.setOnCancelListener(new TrackInfoDismissListener(this));
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new CancelSearchListener(this));
			break;

		case 0:
			dialog = DialogFactory.create(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share provider gets its intent once, when the menu is created. The refresh item is kept
	 * only when refreshActionNeeded is set, and a progress request deferred before the menu
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The running fetch is cancelled and the service reference dropped; unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	/**
	 * A negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll position first so that refreshListAdapter can restore it after the
	 * expansion. Shuffle returns false, so the item still reaches ActionBarHelper and super.
	 * Repeat items count as handled only when a playlist exists. goto_current_track always shows
	 * the no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			consumed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			} else {
				consumed = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		default:
			consumed = false;
			break;
		}
		return consumed || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll and playback position are saved on every pause, so refreshListAdapter has recent
	 * values.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * For the info dialog, each of the five rows shows its heading, line and text only when its
	 * value is non-empty. For the progress dialog, the fetch starts, chosen by item type: live
	 * streams, assets and other uris each use their own task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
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
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the description text
							// has been laid out.
							scrollView.post(new ScrollToOffsetRunnable2(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StreamTrackInfoListener listener = new StreamTrackInfoListener(this, item);
					DownloadTask2 task = new DownloadTask2(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoCallback55(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
							// or empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new PostErrorTask(this, item));
							}
						}
					} else {
						FileTask task = new FileTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else if (mainHandler != null) {
				// With no item to fetch, a posted task ends the progress dialog.
				mainHandler.post(new PostEmptyTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed: a saved EXPANDED status expands again, and SAVED
	 * reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus status = Radio56355_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The answer arrives at the playlist manager receiver, which expands on PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeInMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.LOAD",
				null, this, Radio56355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * This requires the list adapter to be set, because the item is read from it at the same index
	 * as the playlist. The play intent doubles as the bind intent when the service is not bound
	 * yet; once bound, the screen is redrawn at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item2 = (AudioItem) this.getListAdapter().getItem(index);
		if (item2 != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			// Start playing the selected track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view lets updatePlaybackUi set the new track's title.
			trackTitleView = null;
			// Check if the audio service is bound to the connection.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Without a refresh item, the request is remembered and onCreateOptionsMenu shows the progress
	 * once the item exists.
	 */
	private void showRefreshProgress() {
		MenuItem refreshItem = this.refreshMenuItem;
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			// Show the progress once the refresh action exists.
			progressShowing = true;
		}
	}

	/**
	 * This also drops any deferred request, so a menu created later shows no spinner.
	 */
	final void hideRefreshProgress() {
		MenuItem refreshItem = this.refreshMenuItem;
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressShowing = false;
	}

	/**
	 * The playlist is sent to the manager together with the shared file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.action.SAVE",
				null, this, Radio56355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	/**
	 * The flag is cleared again in onPause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is captured only while the dialog shows; the other fields are
	 * saved every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding starts only when no bind is done or pending. Each receiver is registered at most
	 * once per start, because onStop clears them. The screen is then redrawn from the service if
	 * it is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBar actionBar = this.getSupportActionBar();
		ActionBarHelper.applyTheme(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Check to see if the audio service should be bound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START",
					null, this, AudioService.class);
			// This bind uses the same player type value, 3, as the play button's intent.
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive audio service broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			IntentFilter intentFilter2 = intentFilter;
			// Each filter also requires the default category.
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			BroadcastReceiver broadcastReceiver = audioServiceReceiver;
			if (broadcastReceiver == null) {
				Radio56355 owner = this;
				audioServiceReceiver = new Radio56355$AudioServiceReceiver(owner);
			}
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter2);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			IntentFilter intentFilter2 = intentFilter;
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			BroadcastReceiver broadcastReceiver = setRingtoneReceiver;
			if (broadcastReceiver == null) {
				Radio56355 owner = this;
				setRingtoneReceiver = new Radio56355$SetRingtoneReceiver(owner);
			}
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, intentFilter2);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.ERROR");
			IntentFilter intentFilter2 = intentFilter;
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			BroadcastReceiver broadcastReceiver = playlistManagerReceiver;
			if (broadcastReceiver == null) {
				Radio56355 owner = this;
				playlistManagerReceiver = new Radio56355$PlaylistManagerReceiver(owner);
			}
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter2);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. onStop then unbinds,
	 * unregisters all three receivers, and drops cached views so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio56355_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister the broadcast receivers.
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

		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();
		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}

}
