/*
 * Shows a radio playlist and drives its playback through a bound AudioService. onCreate either
 * builds the playlist from resource arrays or has Radio56357_PlaylistManager load or expand it,
 * and PlaylistManagerReceiver installs and merges what that manager broadcasts. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds the service and
 * unregisters the receivers. Buttons, list rows and menus start intents on the audio or cache
 * service, and AudioServiceReceiver writes results back through the package-private fields and
 * methods here. Most updates to the screen run only while isPlaylistActive holds.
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
 * onCreate registers this activity as the click listener of the play, pause and stop buttons.
 * onClick also handles the prev, next, shuffle and repeat ids.
 */
public class Radio56357 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means not resolved yet. onCreate fills it once from ActionBarHelper.getThemeStyle, and it
	 * then serves as the action bar title and as the last fallback for share text.
	 */
	int audioCacheLoadingId = -1;

	private boolean destroyedForConfigChange;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * onSaveInstanceState saves the list's scroll state here and onRestoreInstanceState reads it
	 * back. onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * Set by onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
	 * showRefreshProgress and hideRefreshProgress put the spinner on this item or take it off.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh item existed. onCreateOptionsMenu shows
	 * the spinner once the item exists, and the flag survives recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, onRestart reloads or re-expands the playlist through the manager and onStop asks
	 * the manager to save it.
	 */
	private boolean playlistExpandable;

	/**
	 * Inflated afresh each time onCreateDialog builds the track info dialog, and filled by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * While this flag is true, onPrepareDialog fills the dialog from the trackInfo strings below.
	 * onSaveInstanceState and onCreate save and restore the flag and the strings.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. The track-info context action sets it and
	 * preparing the loading dialog reads it. It is saved as GettingTrackInfo, and finding it on
	 * restore makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	/**
	 * The metadata task that onPrepareDialog starts. onDestroy cancels it.
	 */
	TrackInfoTask itemTask;

	/**
	 * showToast creates this toast on first use and then reuses it, setting new text on the same
	 * object for each message.
	 */
	private Toast toast = null;

	/**
	 * Marks that bindService was called. onStart binds only when this flag and serviceBound are
	 * both false, and onStop unbinds when either is true and then clears both.
	 */
	private boolean bindRequested = false;

	boolean serviceBound = false;

	/**
	 * Each flag gates both adding its context-menu entry and acting on the selected entry, so an
	 * entry chosen while its flag is off does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the options menu keeps the share item with a ShareActionProvider. Otherwise the
	 * item is removed.
	 */
	private boolean shareActionEnabled = false;

	boolean finishedFlag = false;

	/**
	 * The local playlist, shared with the receivers. It is null until it is built or delivered by
	 * the manager, so callers check it first.
	 */
	Playlist playlist;

	private TextView trackTitleView;
	TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	SeekBar seekBar;
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. It is saved as
	 * StatusText, and comparing it with the no_track string decides whether a stop blanks the
	 * title.
	 */
	String statusText;

	/**
	 * Runs the fallback runnables that onPrepareDialog posts.
	 */
	private final Handler handler = new Handler();

	private ImageView backgroundImageView;

	TrackInfoLoader playlistAdapter;
	/**
	 * Added to list positions to get playlist indexes. With the default of 0, row 3 maps to item
	 * 3.
	 */
	private int listOffset;

	/**
	 * updateNowPlaying posts this with a 1000 ms delay while the service is playing.
	 */
	Runnable timeUpdateRunnable = new ProgressUpdateAltRunnable(this);
	/**
	 * Started when playback pauses. It is stopped on Preparing, Playing and Stopped, and each stop
	 * shows the time view again.
	 */
	ProgressController progressTimer = new ProgressController(new ToggleVisibilityAltRunnable(this));

	/**
	 * Null until the service connection supplies it and again after onDestroy, so callers check it
	 * before use.
	 */
	AudioService audioService;
	boolean resumePending;
	/**
	 * When this is null, the download and delete actions start AudioCacheService with an intent
	 * instead, and isCached returns false.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Each receiver is created and registered in onStart when null, then unregistered and nulled
	 * in onStop, so each start registers it once.
	 */
	private Radio56357$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio56357$SetRingtoneReceiver setRingtoneReceiver;
	private Radio56357$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Both bindService calls and the unbindService call in onStop use this connection.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnectionAlt2(
			this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnectionAlt2(
			this);
	private Radio56357CacheSyncTask trackInfoTask;

	/**
	 * Builds the "listening to" text for an item. Example: title "Morning Show", year "2012", no
	 * album, artist "Band" gives "Morning Show (2012, Band)". If the item has a link, a space and
	 * its uri are appended. A null item formats an empty title.
	 */
	private String getNowPlayingText(AudioItem podcastItem) {
		String trackTitle = "";
		String podcastTitle = "";
		String trackArtist = "";
		String trackAlbum = "";
		boolean hasTrackTitle = false;
		boolean hasAlbumTitle = false;
		boolean hasTrackArtist = false;

		if (podcastItem != null) {
			podcastTitle = podcastItem.getTitle();
			if (podcastTitle != null && podcastTitle.length() > 0) {
				// trackTitle receives the year here, so hasTrackTitle below tests for a year.
				trackTitle = podcastItem.getYear();
				trackAlbum = podcastItem.getAlbum();
				trackArtist = podcastItem.getArtist();
				hasTrackTitle = trackTitle != null
						&& trackTitle.length() > 0;
				hasAlbumTitle = trackAlbum != null
						&& trackAlbum.length() > 0;
				hasTrackArtist = trackArtist != null
						&& trackArtist.length() > 0;
				// The parenthetical appears only when at least one of year, album or artist is
				// non-empty. Present parts keep the order year, album, artist and are joined by
				// ", ".
				if (hasTrackTitle || hasAlbumTitle || hasTrackArtist) {
					podcastTitle = podcastTitle + " (";
					if (hasTrackTitle) {
						podcastTitle = podcastTitle + trackTitle;
						if (hasAlbumTitle) {
							podcastTitle = podcastTitle + ", " + trackAlbum;
						}
						if (hasTrackArtist) {
							podcastTitle = podcastTitle + ", " + trackArtist;
						}
					} else if (hasAlbumTitle) {
						podcastTitle = podcastTitle + trackAlbum;
						if (hasTrackArtist) {
							podcastTitle = podcastTitle + ", " + trackArtist;
						}
					} else if (hasTrackArtist) {
						podcastTitle = podcastTitle + trackArtist;
					}

					podcastTitle = podcastTitle + ")";
				}

				if (podcastItem.hasShareableUri()) {
					if (podcastTitle.length() > 0) {
						podcastTitle += " ";
					}
					podcastTitle += podcastItem.getUri();
				}
			} else {
				// With no title, the uri alone becomes the text, or "" when the uri is empty too.
				// No parenthetical or link is added on this path.
				trackTitle = podcastItem.getUri();
				if (trackTitle != null && trackTitle.length() > 0) {
					podcastTitle = podcastItem.getUri();
				} else {
					podcastTitle = "";
				}
			}
		}

		return getString(R.string.listening_to, podcastTitle);
	}

	/**
	 * Runs its checks in order: external storage mounted, a playlist present, a valid index, an
	 * item that is not a live stream, and for TYPE_RINGTONE a device with a phone radio. Each
	 * failed check shows a long toast and stops. Only when all pass does it start
	 * SetRingtoneService. Both storage and live-stream toasts call getRingtoneTypeName, so the
	 * type must be one of the three RingtoneManager constants.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem podcastItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					podcastItem = playlist.getItem(itemIndex);
				}
				if (podcastItem != null) {
					if (podcastItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {

						boolean allowRingtone = true;

						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							// A missing TelephonyManager counts as a phone, so only a reported
							// PHONE_TYPE_NONE blocks setting a ringtone.
							boolean isPhone = telephonyManager == null ? true
									: telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
							if (!isPhone) {
								allowRingtone = false;
							}
						}

						if (!allowRingtone) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the RingtoneManager type travel to
							// the service as extras.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
									podcastItem);
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load Radio56357_playlist.json and passes the age limit as
	 * MAX_AGE_MILLISECS. Callers pass 0 or one day, since 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long expandIfOlderThanMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.LOAD", null, this,
				Radio56357_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56357_playlist.json");
		intent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expandIfOlderThanMilliseconds);
		startService(intent);
	}

	/**
	 * On the first call it creates a PlaylistAdapter for the playlist, and after that it swaps the
	 * playlist into the existing adapter. A null listView does nothing.
	 */
	void setupListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio56357));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that savePlaylistPosition stored, defaulting to row 0
			// with no pixel offset.
			SharedPreferences sharedPreferences = getPreferences(0);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				int top = sharedPreferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist so they agree, then
	 * stores its enum name under PLAYLIST_MODE. The toast shows only for a non-empty string, so
	 * the options menu, which passes null, changes the mode silently.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastString) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setPlaylistMode(mode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE",
						mode.name());
				edit.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode, except that the service takes the mode through
	 * setRepeatMode and the key is REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows and play hides only when playing is true and the service holds this playlist,
	 * and otherwise the reverse. For example, passing true while the service plays another
	 * playlist still shows play. Both buttons are looked up lazily and skipped if the layout lacks
	 * them.
	 */
	void updatePlayControls(boolean playing) {
		boolean trackActive = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (trackActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (trackActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the file for the given uri is already in the audio cache.
	boolean isCached(String uri) {
		// A null cache service, or a null or empty uri, gives false before any file is checked.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service with autoplay off, and
	 * starts the service's play action with TRACK_INDEX. Without a bound service, only the index
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// getListAdapter() is dereferenced here, so a list adapter must already be set.
		AudioItem podcastItem = (AudioItem) this.getListAdapter().getItem(index);
		if (podcastItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
					index);
			
			startService(intent);

			// updateNowPlaying sets the title only while this view is null, so clearing it makes
			// the next refresh set the new title.
			trackTitleView = null;

			// When not yet bound, it binds with the same play intent. Otherwise it refreshes the
			// now-playing display at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}

	}

	/**
	 * Finds the time view on first use. A layout without that view ignores the text.
	 */
	void setTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * statusText is updated before the view lookup, so saved state keeps the text even when the
	 * layout has no title view.
	 */
	void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Builds an empty playlist descriptor with the fixed id, automatic expansion, the current
	 * playlist mode, repeat off and this class as owner. It sends the descriptor to the manager
	 * with the resource ids of the file, title, description and type arrays, the JSON file name
	 * and the save-after-expanding flag, then shows the refresh spinner. The EXPANDED or ERROR
	 * reply hides the spinner again.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.EXPAND", null, this,
				Radio56357_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setId("Radio56357/radio_playlist_337041_283381_56357")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56357_track_files);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56357_track_titles);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56357_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56357_track_types);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56357_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			setupListView(getListView());
		}
	}


	/**
	 * Prefers the local playlist's mode, then the service's mode, and falls back to SEQUENTIAL
	 * when neither exists.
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
	 * Stores the first visible row and the pixel top of its view for setupListView to restore. For
	 * example, with row 5 first and scrolled 40 px above the list edge, it stores listIndex 5 and
	 * listTop -40. An empty list stores 0 as the top.
	 */
	private void savePlaylistPosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences sharedPreferences = getPreferences(0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				// The playback state name and current index are stored only when a playlist
				// exists.
				if (playlist != null) {
					edit.putString("playerState",
							playlist.getPlaybackState().name());
					edit.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this one. The
	 * receivers gate their UI updates on this.
	 */
	final boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the share text in order of preference. It first uses the service's current track as
	 * listening_to plus the uri when shareable, then the local playlist's current item through
	 * getNowPlayingText, and last the activity title for audioCacheLoadingId.
	 */
	private Intent createShareIntent() {
		String audioTitle = "";

		if (audioService != null
				&& audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title, but a shareable uri is still
			// appended.
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle
							.equals(getString(R.string.no_track))) {
				audioTitle = getString(R.string.listening_to, trackTitle);
			}

			AudioItem podcastItem = audioService
					.getCurrentItem();
			if (podcastItem != null) {
				if (podcastItem.hasShareableUri()) {
					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}
					audioTitle += podcastItem.getUri();
				}
			}

		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			audioTitle = getNowPlayingText(playlist.getCurrentItem());

		}
		// For example, a service with no current track and a playlist whose index is -1 leave the
		// text empty, so the activity title is used.
		if (audioTitle.length() == 0) {
			audioTitle = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, audioCacheLoadingId));
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
		return sendIntent;
	}

	/**
	 * If the refresh item exists, it shows the spinner now and clears the pending flag. Otherwise
	 * it sets the flag so that onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Does anything only while the service holds this playlist. It sets the time from the
	 * service's position, schedules the tick while playing, and then syncs the play and pause
	 * buttons with isPlaying.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when the view is not cached yet, as after onStop or
				// playTrack cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 from the service shows 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// One tick is posted 1000 ms ahead, and it needs the time view to post on.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(timeUpdateRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Sends the current playlist to the manager for the same Radio56357_playlist.json that
	 * loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.action.SAVE", null, this,
				Radio56357_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56357_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	// Carries the current track and player state over from the service's
	// playlist, then hands the new playlist to the service.
	void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				// Merging applies only when the service holds a differing copy. If that
				// playlist is not the same playlist as newPlaylist, the method returns and the
				// service keeps its own.
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if the service's current index is 2 but its current item is not
					// item 2, the item is looked up in newPlaylist, first as an item and then by
					// uri. A match at 4 makes 4 the new current index, and no match leaves -1,
					// which the check below ignores.
					int index = activePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever the service has a playlist, even
				// when no index changes.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// A service with no playlist receives newPlaylist as it is, with no index or state
			// carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Play hands the local playlist to the service before starting the play action.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play starts from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service steps the track. Otherwise
				// only the local index moves and the list redraws, without starting playback.
				if (isPlaylistActive()) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) this
								.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) this
								.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle, so a click switches back to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				RepeatMode mode = PodcastPreferences.getRepeatMode(this);
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * onCreateContextMenu uses the list position as the item id and the action as the group id.
	 * Each handled group returns true even when its flag or a null check blocks the action, and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			// Adds the offset back to turn the row position into a playlist index.
			itemIndex = listOffset + itemIndex;
	
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed) {
					String audioTitle = "";
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioTitle = getNowPlayingText(audioItem);
							if (audioTitle.length() == 0) {
								audioTitle = getString(R.string.listening_to,
										ActionBarHelper.getActivityTitle(this,
												audioCacheLoadingId));
							}
			
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
		
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// This only records the item and opens the loading dialog, and
						// onPrepareDialog then starts the metadata task for trackInfoItem.
						this.showDialog(ID_DIALOG_STREAM_LOADING);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Only downloadable items that are not live streams are downloaded. When the
					// service must be started by intent, group 11 sends AUTOPLAY true and group 12
					// sends false.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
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
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service and has no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(itemIndex);
				break;
			case 15:
				playTrack(itemIndex);
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist that
				// the service holds.
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemIndex)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								
								startService(intent);
							}
						}					
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemIndex)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								
								startService(intent);
							}
						}					
					}
				}
				break;
			case 18:
				// For the service's current track, this rewinds playback and resets the cached
				// progress to 0. For any other row, it only resets the cached progress, which
				// needs the cache service. The list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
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
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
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
	 * Sets up the views and theme, restores the track info state, and then obtains the playlist.
	 * When the manager is not already loading, an expandable playlist is loaded from the saved
	 * file and any other playlist is built at once from the resource arrays. When a load is
	 * already running, PlaylistManagerReceiver installs the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls layout's own id in place.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedStub = controlsStub.inflate();
			if (inflatedStub == null) {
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
		

		if (audioCacheLoadingId == -1) {
			audioCacheLoadingId = ActionBarHelper.getThemeStyle(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, audioCacheLoadingId);
		}

		boolean showingInfo = false;
		boolean gettingInfo = false;

		// These keys match the ones written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo    = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem  = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingInfo = true;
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

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		ListView listView = this.getListView();

		registerForContextMenu(listView);
		
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		if (!Radio56357_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56357_track_types, R.array.Radio56357_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when track info was showing or being fetched, and
				// 86,400,000 ms (one day) otherwise.
				loadPlaylist(showingInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A playlist that is not expandable is built at once from the four resource arrays
				// and bound to the list.
				playlist = new PlaylistBuilder(this)
						.setId("Radio56357/radio_playlist_337041_283381_56357")
						.addTracks(Radio56357.this,
								R.array.Radio56357_track_files,
								R.array.Radio56357_track_titles,
								R.array.Radio56357_track_descriptions,
								R.array.Radio56357_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				setupListView(listView);
			}
		} else {
			// On a fresh start the flags are recomputed from the resources. On recreation the
			// restored values stand, and a running expansion shows the spinner again.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Radio56357_track_types, R.array.Radio56357_track_files);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}
			if (Radio56357_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	/**
	 * Adds entries only for a valid index. The header is the item's title, the track info entry
	 * appears when an item exists, and the ringtone, notification, alarm and share entries each
	 * follow their flag. Each entry's id is the raw row position, and onContextItemSelected adds
	 * the offset back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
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

	/**
	 * Dialog ids passed to showDialog. Id 0 comes from DialogFactory, 2 shows the track details,
	 * and 3 is the progress dialog shown while they load.
	 */
	private static final int ID_DIALOG_FACTORY = 0;
	private static final int ID_DIALOG_TRACK_INFO = 2;
	private static final int ID_DIALOG_STREAM_LOADING = 3;

	/**
	 * The track info dialog gets a freshly inflated trackInfoView each time it is created, and
	 * onPrepareDialog fills in its content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		AlertDialog.Builder dialogBuilder;
		switch (id) {
		case ID_DIALOG_FACTORY:
			dialog = DialogFactory.create(this);
			break;
		case ID_DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
				                   new Radio56357DialogClickListener(this))
				.setOnCancelListener(new Radio56357DismissListener(this));
			dialog = dialogBuilder.create();
			break;
		case ID_DIALOG_STREAM_LOADING:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio56357CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				// The share intent is built once, when the menu is created, from the track current
				// at that moment.
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);
		// Once the refresh item exists, a spinner requested earlier is shown on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the metadata task and drops the item and service references. It then clears the
	 * background image view's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (itemTask != null) {
			itemTask.cancel(true);
			itemTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;

		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions become playlist indexes through the offset, and negative results are
		// ignored.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// The list position is saved first so that setupListView can restore it after the
			// expansion rebinds the list.
			savePlaylistPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		// Shuffle leaves result false, so the item still goes to ActionBarHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes report the item as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		// Unhandled items go to ActionBarHelper first and then to the superclass.
		return result || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// The list position is stored on every pause, so setupListView can restore it on the next
		// load.
		this.savePlaylistPosition();
		destroyedForConfigChange = false;
	}

	/**
	 * For the track info dialog, each optional field (artist, album, year, shoutcast, description)
	 * shows its heading, divider and text only when non-empty and otherwise hides all three. A
	 * missing title shows track_has_no_title. For the loading dialog, it starts the metadata task
	 * that matches the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ID_DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackInfo = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (trackInfo != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfo.setText(trackInfoTitle);
						} else {
							trackInfo.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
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
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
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
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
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
								// When a description is shown, a Radio56357ScrollRunnable is
								// posted on the scroll view.
								scrollView.post(new Radio56357ScrollRunnable(this, scrollView));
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
			}
		} else if (id == ID_DIALOG_STREAM_LOADING) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get a DownloadTask2 on the uri, assets get an AssetLoadTask on a
				// descriptor opened from the app's assets, and other items get a FileTask on the
				// uri.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataReadyCallbackAlt streamCallback = new MetadataReadyCallbackAlt(this,
							item);
					DownloadTask2 streamTask = new DownloadTask2(streamCallback);
					itemTask = streamTask;
					streamTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					Radio56357MetadataCallback callback = new Radio56357MetadataCallback(this,
							item);
					
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						itemTask = assetTask;
						
						try {
							String assetPath;
							String assetName = item.getUri();
							// Assets resolve as "folder/name", or as the name alone when the
							// folder is empty or no playlist is loaded yet.
							String folderName = playlist != null ? playlist.getFolder() : null;
							if (folderName == null || "".equals(folderName)) {
								assetPath = assetName;
							} else {
								assetPath = folderName + '/' + assetName;
							}
							
							AssetFileDescriptor assetFileDescriptor = this
									.getAssets().openFd(assetPath);
							assetTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							itemTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio56357ShowTrackRunnable(this,
										item));
							}
						}
						
					} else {
						FileTask fileTask = new FileTask(callback);
						itemTask = fileTask;
						fileTask.execute(item.getUri());
					}
				}				
			} else {
				// With no item recorded, a Radio56357TrackErrorRunnable is posted instead of
				// starting a task.
				if (handler != null) {
					handler.post(new Radio56357TrackErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists it reads the manager's status. EXPANDED expands the playlist again,
	 * SAVED reloads it with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus playlistStatus = Radio56357_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		destroyedForConfigChange = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the item being fetched, the dialog's scroll offset (only while the
	 * dialog shows) and every key that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = this.getListView().onSaveInstanceState();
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);

		ActionBarHelper.applyTheme(this.getSupportActionBar(), audioCacheLoadingId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. Both the bind here and the one in playTrack are undone by
		// onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio56357$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio56357$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56357.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio56357$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls straight away if the service is already available, because the
		// new receivers only see later broadcasts.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Asks the manager to save an expandable playlist unless a save is already running.
		if (playlistExpandable) {
			if (!Radio56357_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinds whether the bind completed or was only requested, so onStart can bind again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are dropped so that the next start looks them up again and updateNowPlaying
		// sets the title anew.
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
