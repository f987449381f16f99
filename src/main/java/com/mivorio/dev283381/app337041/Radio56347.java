/*
 * A list screen for a radio playlist built from resource arrays. It controls AudioService by
 * sending it start-service intents, and shows the service's state through play/pause buttons, a
 * title, an elapsed-time view and a seek bar. onStart binds to the audio service and registers
 * three receivers for audio state, ringtone results and playlist-manager results. onStop unbinds
 * and unregisters them, so updates driven by broadcasts happen only while the screen is started.
 * Loading, expanding and saving the playlist go through Radio56347_PlaylistManager, and its
 * answers come back through the playlist receiver, which replaces the playlist field and syncs it
 * into the service. The receivers share package-private fields (playlist, audioService, seekBar,
 * currentTimeView, statusText, progressTicker) with this class.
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

public class Radio56347 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The dialog ids used with showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means the theme style has not been resolved yet; onCreate fills it from ActionBarHelper
	 * and onStart reapplies it.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's own playlist. It is null until it is built in onCreate or delivered by the
	 * playlist receiver, and the receiver replaces it on every load or expansion.
	 */
	Playlist playlist;
	/**
	 * A single Toast is created lazily and reused, so a new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;

	/**
	 * Every use is preceded by a null check, directly or through isPlayingPlaylist. onDestroy sets
	 * it back to null.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * bindRequested stops onStart and playTrack from binding twice. onStop unbinds when either
	 * flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which context-menu entries are added and whether their handlers act.
	 * canShare starts true and the other flags start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = false;

	/**
	 * True when the playlist comes from the playlist manager rather than being built directly. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private SecondRadioCacheRefreshTask loadTask;


	boolean wasPlaying = false;
	/**
	 * Set to true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * Used to post the track-info error and no-metadata runnables from onPrepareDialog instead of
	 * running them inside it.
	 */
	private final Handler handler = new Handler();

	private Radio56347$PlaylistManagerReceiver playlistReceiver;
	private Radio56347$SetRingtoneReceiver ringtoneReceiver;
	private Radio56347$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Records that the refresh spinner is wanted but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu applies it once the item exists, and it is kept in the saved instance
	 * state.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item. It is set for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * The item whose track info is being fetched or shown, plus the fetched fields and the
	 * dialog's scroll offset. All of them are written to the instance state so the dialog can be
	 * rebuilt after re-creation.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The background metadata task currently running. It is kept so onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;

	private ServiceConnection audioConnection = new AudioServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	boolean cacheReady;
	/**
	 * The receivers stop this ticker on Preparing, Playing and Stopped and start it on Paused.
	 */
	ProgressController progressTicker = new ProgressController(new RadioLogoBlinker(this));
	/**
	 * updatePlaybackUi posts this runnable one second later while the service is playing.
	 */
	Runnable progressUpdater = new RadioProgressUpdater(this);
	private TextView trackTitleView;
	/**
	 * The title last passed to setTrackTitle, recorded even when the view is missing. The
	 * receivers compare it with the no_track string, and it is saved in the instance state.
	 */
	String statusText;
	TextView currentTimeView;
	SeekBar seekBar;
	/**
	 * List scroll state restored by onRestoreInstanceState. onResume applies it once and then
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to turn them into playlist indexes in the click and context-menu
	 * handlers.
	 */
	private int listOffset;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ImageView frostingView;


	/**
	 * Builds "title (artist, album, year) uri" for sharing and wraps it in the listening_to
	 * string. It returns "" when there is nothing to describe, so callers can fall back to the
	 * activity title.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasGenre = (genre != null) && (genre.length() > 0);

				// The bracket is added only when at least one part is present, and the parts are
				// joined by ", " in the order artist, album, then the getYear value. Example: an
				// empty artist, album "A" and year "1999" give "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasGenre) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasGenre) {
							description += ", " + genre;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasGenre) {
							description += ", " + genre;
						}
					} else if (hasGenre) {
						description += genre;
					}
					description += ")";
				}
				// The URI is appended only for titled items with a shareable URI. An untitled item
				// is described by its URI alone in the else branch.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private void setAsRingtone(int position, int type) {
		// Setting a ringtone needs mounted external storage, a playlist, a valid item and an item
		// that is not a live stream. Each failed condition shows its own long toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist localPlaylist = playlist;
			if (localPlaylist != null) {
				AudioItem item = null;
				if (localPlaylist.isValidIndex(position)) {
					item = localPlaylist.getItem(position);
				}
				if (item != null) {
					PlayerType source = item.getType();
					if (source.isLiveStream()) {
						// getRingtoneTypeName throws IllegalArgumentException for any type other
						// than ringtone, notification or alarm, and that would happen before the
						// toast.
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						// A device counts as a phone unless telephony reports PHONE_TYPE_NONE. A
						// missing TelephonyManager is also treated as a phone.
						boolean onMobileNetwork = true;
						TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							onMobileNetwork = false;
						}

						// Notification and alarm sounds are allowed on any device, but a ringtone
						// only on a phone. Example: a device with PHONE_TYPE_NONE asking for
						// TYPE_RINGTONE gets the unable_to_set_ringtone_on_wifi toast.
						if (onMobileNetwork || type != RingtoneManager.TYPE_RINGTONE) {
							// The work is handed to SetRingtoneService with the item, the playlist
							// folder and the type. Its result comes back as a broadcast to
							// SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
											item);
							serviceIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
											localPlaylist.getFolder());
							serviceIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
											type);
							startService(serviceIntent);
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
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver call expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.LOAD",
				null, this, Radio56347_PlaylistManager.class);
		playlistIntent
				.putExtra(
						"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
						"Radio56347_playlist.json");
		playlistIntent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(playlistIntent);
	}

	/**
	 * Creates the PlaylistAdapter the first time and afterwards only swaps in the current
	 * playlist. It then scrolls to the position saved by saveListPosition; with nothing saved,
	 * both values default to 0 and the list shows its top. A null list does nothing.
	 */
	void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56347);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist separately, since
	 * they may be different objects. The mode is then stored under PLAYLIST_MODE in the shared
	 * preferences, and the toast is shown only for non-empty text.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, then stores it under
	 * REPEAT_MODE. The repeat button in onClick reads the current mode back from
	 * PodcastPreferences to pick the next one.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The pause button is shown only when showPause is true and the service holds this playlist;
	 * in every other case the play button is shown. Both buttons are looked up on first use.
	 */
	void updatePlayPauseButtons(boolean showPause) {
		boolean isPlayingThis = false;
		if (showPause && isPlayingPlaylist()) {
			isPlayingThis = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path the service reports for it.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes the chosen index current, hands the playlist to the service and starts it with
	 * TRACK_INDEX. The item is taken from the adapter, so the position must be valid for the list.
	 */
	private void playTrack(int position) {
		Playlist list = playlist;
		if (list != null) {
			list.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
							position);
			startService(serviceIntent);
			// Clearing the cached view makes updatePlaybackUi call setTrackTitle again, which
			// finds the view and refreshes the title.
			trackTitleView = null;
			// Without a connection the service is bound with the same intent, and the screen is
			// not refreshed here. With a connection the screen is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track selected when the new playlist still contains it.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// When the service is on some other list, it is handed the new one only if that
				// list is the same playlist as newPlaylist. Otherwise the method returns without
				// touching the service.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at its current item.
					// Otherwise the current item is searched for in newPlaylist, first as an item
					// and then by URI. Example: the service's index is -1 and its item X sits at
					// position 5 of newPlaylist, so 5 becomes current.
					int newPos = serviceList.getCurrentIndex();
					if (newPos == -1 || !AudioItem.isSame(serviceList.getItem(newPos), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							newPos = newPlaylist.indexOf(track);
							if (newPos == -1) {
								newPos = newPlaylist.indexOfUri(track.getUri());
							}
						} else {
							newPos = -1;
						}
					}
					// A result of -1 or an index outside the list leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(newPos)) {
						newPlaylist.setCurrentIndex(newPos);
					}
				}
				// newPlaylist takes over the service's playback state whenever the service had a
				// playlist, including the case where that playlist matched the old one.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Sends the manager a base playlist with no tracks and the track resource arrays to build it
	 * from, asking it to save after expanding. The refresh spinner is shown until
	 * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, reaches the receiver.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.EXPAND",
				null, this, Radio56347_PlaylistManager.class);
		Playlist basePlaylist = new PlaylistBuilder(this)
				.setId("Radio56347/radio_playlist_337041_283381_56347")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		// If the builder returns null, no expansion is requested and the current playlist is shown
		// again.
		if (basePlaylist != null) {
			playlistIntent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
					basePlaylist);
			playlistIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio56347_track_files);
			playlistIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio56347_track_titles);
			playlistIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio56347_track_descriptions);
			playlistIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio56347_track_types);
			playlistIntent
					.putExtra(
							"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
							"Radio56347_playlist.json");
			playlistIntent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(playlistIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which refreshList reads back.
	 * Example: row 4 scrolled up by 20 px is stored as listIndex 4 and listTop -20, and
	 * setSelectionFromTop(4, -20) later restores it.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		int top;
		View view = getListView().getChildAt(0);
		if (view != null) {
			top = view.getTop();
		} else {
			top = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					String state = playlist.getPlaybackState().name();
					editor.putString("playerState", state);
					// index is reused only after listIndex has already been written, so the scroll
					// value is not overwritten.
					index = playlist.getCurrentIndex();
					editor.putInt("currentTrack", index);
				}
				editor.commit();
			}
		}
	}

	/**
	 * The mode comes from the activity's playlist first, then from the service, and is SEQUENTIAL
	 * when neither exists.
	 */
	final PlaylistMode getPlaybackMode() {
		PlaylistMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Only checks that the service holds a playlist matching this one, not that audio is playing.
	 * The receivers and the button logic rely on this meaning.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Share text comes from the service's now-playing text and shareable URI when the service has
	 * a track, even one from another list. Otherwise it comes from this playlist's current item
	 * through describeItem, and finally from the activity title.
	 */
	private Intent createShareIntent() {
		String description = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.hasShareableUri())) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			description = describeItem(item);
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}

	/**
	 * When the menu item exists the spinner is attached and the pending flag is cleared. Otherwise
	 * the flag is set so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressActive = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when no title
	 * view is cached, which is the case after onStop or playTrack.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seek = audioService.getPosition();
				// A position of -1 shows "0:00" instead of a formatted time.
				if (seek != -1) {
					setElapsedTime(TimeFormatter.format(seek));
				} else {
					setElapsedTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// The updater is posted through the time view, so no updates are scheduled
					// before that view has been found.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setElapsedTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The view is looked up on first use, and the text is dropped if the layout has no
	 * time_current view.
	 */
	void setElapsedTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even if the view cannot be found, so the text still reaches the saved
	 * state and the receivers' checks.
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
	 * Writes the current playlist to the same JSON file that requestPlaylistLoad reads; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.action.SAVE",
				null, this, Radio56347_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
				"Radio56347_playlist.json");
		playlistIntent
				.putExtra(
						"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
						playlist);
		startService(playlistIntent);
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

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts it at the current index, or at 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent
							.putExtra(
									"com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent
							.putExtra(
									"com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
									3);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaybackMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// stored preference.
				RepeatMode repeat = PodcastPreferences.getRepeatMode(this);
				switch (repeat) {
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
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it after a reload
		// or re-creation.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		// The item id holds the list position given to menu.add, so listOffset is added to get the
		// playlist index. The group id selects the action.
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			// Groups 1 to 3 act only while the matching flag is set, because the menu is built
			// under the same flags.
			case 1:
				//Ringtone
				if (canSetRingtone) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				//Notification sound
				if (canSetNotificationSound) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				//Alarm sound
				if (canSetAlarmSound) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				//Share
				if (canShare) {
					Intent shareIntent = null;
					Playlist localPlaylist = playlist;
					if (localPlaylist != null) {
						AudioItem listItem = localPlaylist.getItem(index);
						if (listItem != null) {
							String description = describeItem(listItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										ActionBarHelper.getActivityTitle(this,
												themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				//Get Track Info
				Playlist localPlaylist = playlist;
				if (localPlaylist != null) {
					AudioItem listItem = localPlaylist.getItem(index);
					if (listItem != null) {
						listItem.getType().isLiveStream();
						trackInfoItem = listItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				//Download and play
				localPlaylist = playlist;
				if (localPlaylist != null) {
					AudioItem listItem = localPlaylist.getItem(index);
					if (listItem != null && listItem.isDownloadable()
							&& !listItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(listItem.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.extra.FROM_URI",
											listItem.getUri());
							cacheIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
											true);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 12:
				//Download without playing
				localPlaylist = playlist;
				if (localPlaylist != null) {
					AudioItem listItem = localPlaylist.getItem(index);
					if (listItem != null && listItem.isDownloadable()
							&& !listItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(listItem.getUri(), false, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.extra.FROM_URI",
											listItem.getUri());
							cacheIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				//Clear from Cache
				localPlaylist = playlist;
				// Cancelling needs the bound cache service; without it nothing happens.
				if (localPlaylist != null && cacheService != null) {
					AudioItem listItem = localPlaylist.getItem(index);
					if (listItem != null) {
						cacheService.cancelDownload(listItem.getUri());
					}
				}
				break;

			case 14:
				//Play
				playTrack(index);
				break;

			case 15:
				//Play
				playTrack(index);
				break;

			case 16:
				//Pause
				boolean isQueued = false;
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current index.
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							isQueued = true;
						}
					}
				}
				if (isQueued) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				//Stop
				isQueued = false;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							isQueued = true;
						}
					}
				}
				if (isQueued) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18:
				//Clear download
				isQueued = false;
				// For the current track, playback is rewound and the cache progress is reset to 0.
				// For any other row only the cache progress is reset. The rows are redrawn only
				// when something changed.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						isQueued = true;
					}
					if (isQueued) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							isQueued = true;
						}
					}
					if (isQueued) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				//Delete
				localPlaylist = playlist;
				if (localPlaylist != null) {
					AudioItem listItem = localPlaylist.getItem(index);
					if (listItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(listItem.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev283381.app337041.extra.FROM_URI",
											listItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;

			// Unknown groups go to the superclass and skip setting result to true.
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The controls stub is filled with the radio controls layout. An inflated id of -1, which
		// is View.NO_ID, keeps the layout's own root id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All three buttons send their clicks to onClick on this activity.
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

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeId);
		}
		ListView list = getListView();
		registerForContextMenu(list);

		View frostingLayout = findViewById(R.id.background_frosting);
		if (frostingLayout != null) {
			frostingLayout.setBackgroundColor(0x7f333333); // semi-transparent gray
		}

		// refreshInfo marks that a track-info fetch was in progress when the state was saved.
		boolean refreshInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				refreshInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When the manager is idle, an expandable playlist is loaded from the saved file, with a
		// one-day limit unless track-info state was restored, in which case the limit is 0;
		// otherwise the playlist is built directly from the arrays. While the manager is busy, its
		// result arrives through the receiver registered in onStart.
		if (!Radio56347_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56347_track_types,
					R.array.Radio56347_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				if (!showingTrackInfo && !refreshInfo) {
					maxAge = 86400000; // 1 day
				}
				requestPlaylistLoad(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Radio56347/radio_playlist_337041_283381_56347")
						.addTracks(this, R.array.Radio56347_track_files,
								R.array.Radio56347_track_titles,
								R.array.Radio56347_track_descriptions,
								R.array.Radio56347_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaybackMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				refreshList(list);
			}
		} else {
			// After re-creation the flags restored above are kept; only a fresh start works them
			// out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56347_track_types,
						R.array.Radio56347_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio56347_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu items carry info.position rather than the playlist index, so
		// onContextItemSelected can add listOffset again. No items are added for an invalid index.
		int index = info.position + listOffset;
		Playlist localPlaylist = playlist;
		if (localPlaylist != null && localPlaylist.isValidIndex(index)) {
			AudioItem item = localPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new SecondRadioDismissClickListener(this))
					.setOnCancelListener(new SecondRadioCancelDismissListener(this))
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new SecondRadioCancelTaskListener(this));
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
		// The share action provider is set up only when showShareAction is set; otherwise the
		// share item is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is assigned before showRefreshProgress runs, so a spinner deferred
		// through progressActive attaches to the new item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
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
		// Cancelling the metadata task and dropping references means no callback runs against this
		// activity after it is destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		int index = position + listOffset;
		// Only non-negative indexes start playback; the superclass still receives the click.
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			// The position is saved first so refreshList can restore it when the expanded playlist
			// arrives.
			saveListPosition();
			expandPlaylist();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;

		// The shuffle items leave result false, so ActionBarHelper and the superclass are offered
		// the item as well.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		// The repeat items are handled only when a playlist exists.
		case R.id.repeat_mode_off:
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
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
		}
		if (!result) {
			result = ActionBarHelper.handleOptionsItem(this, item);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View heading, divider;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each optional field shows its heading, divider and text only when it is non-empty
			// and hides all three otherwise. A missing title falls back to track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					text = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(
							R.id.artist_heading);
					divider = trackInfoView.findViewById(
							R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.album_heading);
					divider = trackInfoView.findViewById(
							R.id.album_line);
					text = (TextView) trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.year_heading);
					divider = trackInfoView.findViewById(
							R.id.year_line);
					text = (TextView) trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(
							R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.description_heading);
					divider = trackInfoView.findViewById(
							R.id.description_line);
					text = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so trackInfoScrollY is applied after the
								// scroll view has been laid out.
								scrollView.post(new SecondRadioScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// The loader depends on the item: live streams use DownloadTask2 on the URI, assets
			// use AssetLoadTask on a file descriptor, and other items use FileTask. Each task is
			// kept in pendingTask so it can be cancelled.
			AudioItem item = trackInfoItem;
			if (item != null) {
				PlayerType mediaType = item.getType();
				if (mediaType.isLiveStream()) {
					trackInfoItem = item;
					RadioStreamInfoCallback callback = new RadioStreamInfoCallback(this, item);
					DownloadTask2 task = new DownloadTask2(callback);
					pendingTask = task;
					task.execute(new String[] {item.getUri()});
				} else {
					trackInfoItem = item;
					SecondRadioMetadataCallback callback = new SecondRadioMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						pendingTask = task;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The playlist folder is put in front of asset names. Example: folder
							// "music" and URI "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new SecondRadioNoMetadataUpdater(this, item));
							}
						}
					} else {
						FileTask task = new FileTask(callback);
						pendingTask = task;
						task.execute(new String[] {item.getUri()});
					}
				}
			} else {
				// Without an item, an error toast is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new SecondRadioTrackInfoErrorToast(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides the next step: EXPANDED
		// starts a new expansion, SAVED reloads the file with a one-day limit, and any other
		// status does nothing.
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus status = Radio56347_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000); // 1 day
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
		// The saved list state is applied only once and then cleared, so later resumes keep the
		// current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being re-created for a configuration change. onPause clears
		// it again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each key written here must match the key onCreate and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the track-info dialog is showing; otherwise the
		// field keeps its previous value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind happens only once per start, because bindRequested stays true until onStop
		// unbinds.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent(
						"com.mivorio.dev283381.app337041.audio.action.START", null,
						this, AudioService.class);
				serviceIntent
						.putExtra(
								"com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
								3);
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field back to null, so every registration has a matching unregister.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56347$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56347$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio56347$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Once the receivers are in place, the screen is brought up to the service's current
		// state.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio56347_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// A bind that was requested but not yet connected is also unbound, and both flags are
		// cleared for the next onStart.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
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
		// The cached views are dropped so they are found again on the next start. With
		// trackTitleView null, updatePlaybackUi sets the title again.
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
