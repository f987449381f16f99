/*
 * Radio56345 is a list screen for a fixed radio playlist. It controls a bound AudioService by
 * sending it intents and mirrors the service's state through broadcast receivers. The playlist is
 * built straight from resource arrays or, when expandable, requested from
 * Radio56345_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * through PlaylistManagerReceiver. onStart binds the service and registers three receivers; onStop
 * saves the playlist, unbinds and unregisters them. The receivers read and replace the
 * package-visible playlist, audioService and view fields, and a context menu offers per-track
 * sounds, sharing and a track info dialog.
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

public class Radio56345 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet read; onCreate fills it from ActionBarHelper.getThemeStyle, and it selects
	 * the action bar theme and the title used in share text.
	 */
	int colorIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; receivers
	 * compare it with no_track and onSaveInstanceState stores it.
	 */
	String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView albumArtView;
	private TextView trackTitleView;
	/**
	 * Package-visible for the receivers, which check it for null; onStop clears it and
	 * resetPosition looks it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private Toast toast = null;

	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it then. It is saved as StartProgressWhenActionReady.
	 */
	private boolean progressShowing;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Added to adapter positions to turn them into playlist indices.
	 */
	private int listOffset;
	/**
	 * List scroll state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * True when the resource arrays describe an expandable playlist; it sends onCreate, onRestart
	 * and onStop through the playlist manager.
	 */
	private boolean playlistExpandable;
	boolean serviceBound = false;
	/**
	 * Marks that bindService was already called, so onStart does not bind twice; onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean bindRequested = false;
	/**
	 * Starts null and is set to null in onDestroy; the methods here test it, directly or through
	 * isPlaylistPlaying, before use.
	 */
	AudioService audioService;
	/**
	 * When null, download and delete requests are sent to AudioCacheService as intents instead of
	 * direct calls.
	 */
	AudioCacheService audioCacheService;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; onPrepareDialog(3) reads it, and onSaveInstanceState
	 * stores it as GettingTrackInfo so onCreate can tell that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Shared with PlaylistManagerReceiver, which replaces it with loaded or expanded playlists.
	 */
	Playlist playlist;
	/**
	 * True while the track info dialog (id 2) should show its fields; onPrepareDialog fills them
	 * only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * These flags gate both the context menu entries and their handlers; as set here, only sharing
	 * is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareEnabled = false;
	
	boolean ready = false;

	/**
	 * Created with the activity, so it posts to the main thread; onPrepareDialog uses it for the
	 * error runnables.
	 */
	private final Handler handler = new Handler();
	TrackInfoLoader currentLoader;
	/**
	 * Cancelled and dropped in onDestroy.
	 */
	TrackInfoTask activeTask;

	private Radio56345$AudioServiceReceiver audioServiceReceiver;
	private Radio56345$SetRingtoneReceiver setRingtoneReceiver;
	private Radio56345$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTaskAlt loadTask;

	private ServiceConnection audioConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

	boolean tracking;
	/**
	 * Blinks the time text while paused; startPositionBlink and stopPositionBlink drive it.
	 */
	ProgressController positionTicker = new ProgressController(new BlinkVisibilityRunnable(this));
	/**
	 * Posted on the time view one second after refreshNowPlaying finds the service playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable(this);

	/**
	 * Maps the RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4)
	 * to display names for toasts. Any other value throws IllegalArgumentException, so callers
	 * pass only those constants.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";
		switch (soundType) {
		case 1:
			soundTypeName = getString(R.string.ringtone);
			break;
		case 2:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	/**
	 * Formats a playback position for the time text by delegating to TimeFormatter; the receivers
	 * and refreshNowPlaying use it for every position update.
	 */
	static String getSoundTypeNameForTime(int currentPosition) {
		return TimeFormatter.format(currentPosition);
	}
	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones a phone radio is present. Each failure shows a
	 * toast. On success the item, the playlist folder and the type go to SetRingtoneService, whose
	 * result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item;
			if (playlist != null) {
				item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean phoneConnected = true;
						// Without a TelephonyManager the device counts as a phone; PHONE_TYPE_NONE
						// blocks only the ringtone type, so notification and alarm sounds still go
						// through.
						if (telephonyMgr != null) {
							phoneConnected = telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}

						if (!phoneConnected && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; onCreate passes 0 while track
	 * info is being restored and one day otherwise. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.LOAD", null,
				this, Radio56345_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56345_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The first call creates the adapter, and later calls swap the current playlist into it.
	 * Either way the scroll position saved by saveListPosition is restored, defaulting to the top
	 * (0, 0).
	 */
	void updateListView(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio56345);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs =  getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be a
	 * different object, then stores it as PLAYLIST_MODE. commit writes synchronously, and a null
	 * or empty message shows nothing.
	 */
	private void applyShuffleMode(PlaylistMode shuffleMode, String successMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
		}

		SharedPreferences prefs =  getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showMessage(successMessage);
		}
	}

	/**
	 * Same order for repeat: service, activity playlist, then REPEAT_MODE in the same preferences
	 * file.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist  != null) {
			playlist.setRepeatMode(repeatMode);			
		}

		SharedPreferences prefs =  getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick successive messages replace its text
	 * instead of queuing new toasts.
	 */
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
	 * Pause shows and play hides only when playing and this screen's playlist is the service's.
	 * For example, playing=true with the service on another list still shows play. Both buttons
	 * are looked up lazily.
	 */
	void updatePlayButtons(boolean playing) {
		boolean playingThisList = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true when the cache service holds a downloaded file for this uri
	boolean isCached(String uri) {
		// && short-circuits, so getFilePath is only called with a bound cache service and a
		// non-empty uri.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the row current, hands the whole playlist to the service with autoplay off, and asks
	 * it to play TRACK_INDEX position. Nothing happens while the service is not connected or the
	 * adapter has no item there.
	 */
	private void playTrack(int position) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem selected = ((AudioItem) getListAdapter().getItem(position));
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached view makes refreshNowPlaying call setTrackTitle, which loads
				// the title for the new track.
				trackTitleView = null;
				// If the connection is not marked bound, it is bound with the play intent;
				// otherwise the display is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshNowPlaying();
				}
			}
		}
	}

	/**
	 * Aligns a newly loaded playlist with the service before handing it over. If the service has
	 * no list, it is handed over directly; if the service's list matches the activity's current
	 * one, only the playback state is copied. If the service plays a different playlist, nothing
	 * changes. Otherwise the index comes from the service, or, when the service's item no longer
	 * sits there, it is found by content and then by uri: a track at index 3 that moved to index 5
	 * is found at 5.
	 */
	static void applyPlaylist(Radio56345 activity, Playlist playlist) {

		if (activity.audioService != null && playlist != null) {
			// get current service playlist
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				AudioItem currentItem = null;
				int currentIndex = -1;
				if (!serviceList.matches(activity.playlist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						// Returning here leaves the service's own playlist in place.
						return;
					}
					currentIndex = serviceList.getCurrentIndex();
					// do an index-based check for equality
					if ((currentIndex == -1) || !AudioItem.isSame(serviceList.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						// now do a content-based check for equality
						currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1, from a miss in both lookups, keeps the new list's own
					// current index.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// the playback state is copied in every branch that gets here, including when the
				// service's copy matches the activity's playlist
				playlist.setPlaybackState(activity.audioService.getState());
			}
			// Reached when the service had no list or one for this playlist.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Stores the text even when the view is absent, so it can still be saved and compared against
	 * no_track.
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

	/**
	 * Sends an expand request for a playlist with this screen's fixed id, the current shuffle mode
	 * and repeat OFF, plus the four resource arrays; the manager saves the result to the same JSON
	 * file. The spinner shown here is hidden by PlaylistManagerReceiver on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.EXPAND",
				null, this, Radio56345_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setId("Radio56345/radio_playlist_337041_283381_56345")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56345_track_files);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56345_track_titles);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56345_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56345_track_types);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56345_playlist.json");
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			showRefreshProgress();
		} else {
			// If the builder returns null, the list is redrawn from the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Takes the mode from the activity's playlist, else from the service, else SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first visible row and its top pixel offset, which is negative when the row is
	 * partly scrolled off. Row 12 scrolled up 30 px gives listIndex 12 and listTop -30, and
	 * updateListView's setSelectionFromTop(12, -30) brings back the same view. Playback state and
	 * current track are added when a playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();

		View vStartItem = getListView().getChildAt(0);
		int top;
		if (vStartItem == null) {
			top = 0;
		} else {
			top = vStartItem.getTop();
		}

		SharedPreferences prefs =  getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}

	}

	/**
	 * True only when both exist and the service's playlist is the same as this one; it says
	 * nothing about whether audio is sounding.
	 */
	final boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Share text comes from the service's now-playing text plus a shareable uri, or else from
	 * describeTrack on the playlist's current item, or else from "listening to" the activity
	 * title. An empty now-playing text and the no_track placeholder are skipped.
	 */
	private Intent createShareIntent() {
		String shareBody = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 
					&& !trackTitle.equals(getString(R.string.no_track)))
			{
				shareBody = getString(R.string.listening_to, trackTitle);
			}
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.hasShareableUri())
			{
				if (shareBody.length() > 0)
				{
					shareBody += " ";
				}
				shareBody += track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareBody = describeTrack(playlist.getCurrentItem());
		}

		if (shareBody.length() == 0)
		{
			shareBody = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, colorIndex));
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		return sendIntent;
	}

	// stops the paused-state blinking and shows the time again
	void stopPositionBlink() {
		// Needs the time view, because the view is made visible again once the ticker stops.
		if (positionTicker != null && currentTimeView != null) {
			positionTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * builds "title (album, artist, year)" using only the non-empty parts, so a title T with
	 * artist A and year Y gives "T (A, Y)". The uri is appended when the item allows sharing it.
	 * Without a title, the uri alone is used; a null track gives an empty text. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackText = "";
		if (track != null)
		{
			trackText = track.getTitle();
			if (trackText != null && trackText.length() > 0)
			{
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					trackText += " (";
					if (hasAlbum)
					{
						trackText += album;
						if (hasArtist)
						{
							trackText += ", " + artist;
						}
						if (hasYear)
						{
							trackText += ", " + year;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasYear)
						{
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}

				if (track.hasShareableUri())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += track.getUri();
				}
			} else {
				trackText = track.getUri();
				if (trackText == null || trackText.length() <= 0) {
					trackText = "";
				} else {
					trackText = track.getUri();
				}
			}
		}

		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * With the refresh item present, the spinner replaces its icon now; otherwise progressShowing
	 * records the request for onCreateOptionsMenu, which calls back here once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later onCreateOptionsMenu does not show a stale spinner.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressShowing = false;
	}

	// resets the seek bar and the time display to the start
	void resetPosition() {
		// Looked up again because onStop clears the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Acts only when this playlist is the service's. The title is reloaded only after
	 * trackTitleView was cleared, as playTrack and onStop do. A position of -1 shows 0:00, and
	 * while playing, progressRunnable is posted one second later.
	 */
	void refreshNowPlaying() {
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition(); 
				if (seekPosition != -1)
				{
					setTimeText(getSoundTypeNameForTime(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the current playlist to the manager to be written to the JSON file; it is called after
	 * a load and from onStop.
	 */
	void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.action.SAVE",
				null, this, Radio56345_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56345_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	// lets the time display blink while playback is paused
	void startPositionBlink() {
		if (positionTicker != null) {
			positionTicker.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play resends the playlist and asks for the current index (0 without a playlist), with the
	 * same player type 3 as the bind in onStart. Pause and stop send only the action. Previous and
	 * next go to the service when this list is playing; otherwise only the local selection moves
	 * and the list redraws. Shuffle toggles, with any mode other than SEQUENTIAL switching to
	 * SEQUENTIAL. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from PodcastPreferences.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			final int id = button.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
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
				if (isPlaylistPlaying()) {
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
				if (isPlaylistPlaying()) {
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
				PlaylistMode mode = getShuffleMode();

				if (mode == PlaylistMode.SEQUENTIAL) {
					applyShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					applyShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = PodcastPreferences.getRepeatMode(this);

				switch (currentMode) {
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
		final int itemId = item.getItemId();
		// Items with no id are left to the framework.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int listPosition = listOffset + itemId;
		final int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				return true;
			}
			break;
		case 2:
			if (notificationAllowed)
			{
				setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				return true;
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				return true;
			}
			break;
		case 4:
			if (shareAllowed)
			{
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(listPosition);
					if (infoItem != null) {
						String shareBody = describeTrack(infoItem);
						if (shareBody.length() == 0)
						{
							shareBody = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, colorIndex));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}

				// Consumed even when no intent was built and a toast was shown instead.
				return true;
			}
			
			break;
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(listPosition);
				if (infoItem != null) {
					infoItem.getType().isLiveStream();
					trackInfoItem = infoItem;

					// Dialog 3 is the progress dialog; onPrepareDialog(3) starts the fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}
			return true;
		case 11:
			if ((playlist != null))
			{
				AudioItem infoItem = playlist.getItem(listPosition);
				// Only downloadable, non-live items are fetched. Group 11 asks for autoplay after
				// the download and group 12 does not, either through the bound cache service or
				// through an intent that starts it.
				if (infoItem != null && infoItem.isDownloadable() && !infoItem.getType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(infoItem.getUri(), false, true);
					} else {
						Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
								null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", infoItem.getUri());
						intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if ((playlist != null))
			{
				AudioItem infoItem = playlist.getItem(listPosition);
				if (infoItem != null && infoItem.isDownloadable() && !infoItem.getType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(infoItem.getUri(), false, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
								null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", infoItem.getUri());
						intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it nothing is sent.
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem infoItem = playlist.getItem(listPosition);
				if (infoItem != null)
				{
					audioCacheService.cancelDownload(infoItem.getUri());
				}
			}
			break;
		case 14:
			playTrack(listPosition);
			break;
		// Groups 14 and 15 both play the chosen row.
		case 15:
			playTrack(listPosition);
			break;
		case 16:
			// Pause and stop act only on the current row of the list the service is playing; other
			// rows do nothing.
			if (audioService != null && playlist != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playing && playlist.isCurrentIndex(listPosition))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playing && playlist.isCurrentIndex(listPosition))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// For the current playing row, the service rewinds and the cached progress resets to 0.
		// For other rows only the cached progress resets, and only when the cache service is
		// bound. The list redraws only when something changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean needRefresh = false;
				if (playing && playlist.isCurrentIndex(listPosition))
				{
					needRefresh = true;
					audioService.refresh();
					audioService.setAutoPlay(false);

					audioService.rewind();
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
					}
				} else if (audioCacheService != null) {
					needRefresh = true;

					audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
				}

				if (needRefresh)
				{
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly, or through an intent when the cache service is not
		// bound.
		case 19:
			if ((playlist != null))
			{
				AudioItem infoItem = playlist.getItem(listPosition);
				if (infoItem != null)
				{
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(infoItem.getUri());
					} else {
						Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
								null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", infoItem.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout's own id in place instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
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

		if (colorIndex == -1)
		{
			colorIndex = ActionBarHelper.getThemeStyle(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, colorIndex);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the info dialog was open or a fetch was under way when the state was
			// saved.
			restoringTrackInfo = showingTrackInfo || (trackInfoItem != null);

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

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When no load is under way, an expandable list is requested from the manager and a fixed
		// one is built directly from the arrays.
		if (!Radio56345_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56345_track_types,
					R.array.Radio56345_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed when track info is
				// being restored.
				loadPlaylistFile(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				playlist = new PlaylistBuilder(this)
					.setId("Radio56345/radio_playlist_337041_283381_56345")
						.addTracks(this,
								R.array.Radio56345_track_files,
								R.array.Radio56345_track_titles,
								R.array.Radio56345_track_descriptions,
								R.array.Radio56345_track_types)
									.setExpandMode(ExpandMode.AUTOMATIC)
									.setPlaylistMode(getShuffleMode())
									.setRepeatMode(RepeatMode.OFF)
									.setOwner(getClass().getName())
									.build();
				updateListView(listView);
			}
		} else {
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56345_track_types,
						R.array.Radio56345_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio56345_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		AppHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listPosition = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(listPosition)) {
				AudioItem track = playlist.getItem(listPosition);

				if (track != null) {
					menu.setHeaderTitle(track.getTitle());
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
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its subviews.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ResetFlagClickListener(this))
				.setOnCancelListener(new ResetFlagCancelListener(this))
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelMetadataListenerAlt(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The default menu items are added after the screen's own.
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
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

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;

		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}

		trackInfoItem = null;

		this.audioService = null;

		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			// noinspection deprecation
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int listPosition = position + listOffset;
		if (listPosition >= 0) {
			playTrack(listPosition);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListView can restore it when the
			// expanded list comes back.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// handled stays false for shuffle, so the item is also offered to ActionBarHelper and
			// super.
			applyShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		// Later handlers run only when earlier ones decline.
		return handled || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		super.onPause();

		// Saved on every pause, so updateListView reopens at the same rows.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						// An empty title still shows a placeholder rather than hiding the field.
						titleView.setText(getString(R.string.track_has_no_title));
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

						ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// The scroll restore is posted so it runs after the current pass, once
							// the description text has been set.
							scroller.post(new ScrollToOffsetRunnableAlt(this, scroller));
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
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoCallback2 callback = new StreamInfoCallback2(this, item);
					DownloadTask2 task = new DownloadTask2(callback);
					activeTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						activeTask = task;
						try {
							String filename = item.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							if (path != null && !"".equals(path)) {
								// An asset path is the playlist folder plus "/" plus the uri, so
								// folder f and uri a.mp3 give f/a.mp3; an empty folder uses the
								// uri alone.
								filename = path + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// Both are cleared so a saved state no longer records a fetch, and the
							// display reset is posted to the handler.
							activeTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetDisplayRunnable(this, item));
							}
						}
					} else {
						FileTask task = new FileTask(callback);
						activeTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					// With no item, an error toast is posted instead.
					handler.post(new TrackInfoErrorToast(this));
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

		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus status = Radio56345_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume and then cleared, so it is restored once.
		listState = savedInstanceState.getParcelable("listState");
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
		// onPause sets it back to false.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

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
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), colorIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56345$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio56345$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio56345$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean busy = Radio56345_PlaylistManager.isSaving(this);
			if (!busy) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound || bindRequested) {
			// Unbinding when only bindRequested is set still matches the bindService call made
			// with this connection.
			unbindService(audioConnection);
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

		// Cleared so later updates look the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
