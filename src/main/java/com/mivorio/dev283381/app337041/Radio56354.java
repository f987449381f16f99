/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist comes from a playlist manager service: the activity
 * asks it to load a saved JSON copy or to expand the playlist from resource arrays, and the
 * manager's broadcasts hand the result back to PlaylistManagerReceiver. A loaded playlist is
 * merged with whatever the audio service is already playing, keeping its current track and
 * playback state. AudioServiceReceiver turns state, position and title broadcasts into button,
 * seek bar and title updates, but only while this activity's playlist is the one playing. Scroll
 * position, shuffle and repeat modes, and track-info dialog fields are kept in shared preferences
 * and the instance-state bundle.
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
 * Registered as the click listener of the play, pause and stop buttons in onCreate; the prev,
 * next, shuffle and repeat ids are also dispatched by onClick.
 */
public class Radio56354 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ActionBarHelper, and
	 * onStart and the share fallback text then read it.
	 */
	int themeIndex = -1;

	// Remembered across configuration changes so the playlist can be refreshed later.
	private boolean playlistExpandable;

	/**
	 * Overwritten from PodcastPreferences on every onStart, so this initial value only holds until
	 * the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused toast, so repeated shuffle or repeat toggles replace the visible text instead of
	 * queuing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * The activity's own copy of the playlist; it is null until onCreate builds it or a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it, so callers check it before use.
	 */
	Playlist playlist;

	/**
	 * Binding is asynchronous, so this stays null until the connection reports in and is checked
	 * before each use; onDestroy clears it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * serviceBound reflects a live connection, while serviceBindRequested is set as soon as
	 * bindService is called so onStart and playTrackAt do not bind twice; onStop clears both after
	 * unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * ListView state taken from the saved bundle in onRestoreInstanceState, applied once in
	 * onResume and then cleared so a later resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * Added to every ListView position to get a playlist index, in item clicks, context menu
	 * creation and context menu selection; at its default of 0, list row 3 is playlist track 3.
	 */
	private int listOffset;

	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and which
	 * onContextItemSelected acts on; only sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareAvailable = false;
	boolean fromIntent = false;

	boolean showingTrackInfo;
	/**
	 * Item whose track info is being loaded; it is saved in the bundle under "GettingTrackInfo",
	 * and a non-null value on restore makes onCreate reload the playlist regardless of age.
	 */
	AudioItem infoItem;
	TrackInfoLoader playlistTask;
	private TrackInfoTask loadingTask;
	/**
	 * The running track-info loader started in onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog(2) and filled in
	 * onPrepareDialog(2).
	 */
	private View trackInfoView;
	/**
	 * Track-info fields kept across configuration changes through the bundle, so onPrepareDialog
	 * can refill the dialog without reading the file again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Used to post track-info error runnables from onPrepareDialog so they run after dialog
	 * preparation returns.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);
	private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);

	private ImageButton playButton, pauseButton, stopButton;

	private TextView titleView;
	SeekBar seekBar;
	TextView currentTimeView;
	private ImageView albumArtView;
	/**
	 * Started when playback pauses and stopped on Preparing, Stopped and Playing, so only the
	 * paused state animates the time view.
	 */
	ProgressController positionUpdater = new ProgressController(new ProgressListener(this));
	/**
	 * Posted one second ahead by refreshPlaybackUi while the service is playing.
	 */
	Runnable positionRunnable = new PositionRunnable(this);
	boolean cacheReady;
	/**
	 * Last text passed to setTrackTitle; saved in the bundle as "StatusText" and compared with the
	 * no_track string before a stop clears the title.
	 */
	String statusText;

	/**
	 * Set only in onCreateOptionsMenu; null until the menu exists or when refresh is disabled.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;	// Start the animated progress when the Refresh action is displayed
	/**
	 * True when the playlist is expandable; when false, onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean needRefreshAction;

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses,
	 * then the URI if it is shareable. For example, title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.getTitle();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of the three fields is non-empty,
				// and commas appear only between fields that are present.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			} else {
				// With no title the URI alone is used, and with neither the result is empty.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}
		// Returns "" for a null item or empty text, which lets callers detect that case and use
		// the activity title instead.
		return (nowPlaying != null && nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a
	 * non-live-stream item and, for ringtones only, phone hardware; each failure shows its own
	 * toast. Otherwise SetRingtoneService does the work, and its result comes back as a broadcast
	 * to SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int index, int type) {
		final String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Check if the device has only a wifi connection, if so
						// then phone functions aren't available.
						final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone, so only a device
						// that reports PHONE_TYPE_NONE is blocked.
						final boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed on devices without a phone.
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist's folder and the RingtoneManager type are
							// passed as extras.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
	 * older than maxAgeMsecs; 0 forces a fresh result. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.LOAD", null, this, Radio56354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56354_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent); 
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the new playlist into it, so the
	 * ListView keeps the same adapter instance. It then restores the scroll position that
	 * savePlaylistState stored.
	 */
	private void setupListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56354));
			} else {
				final PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last saved list position.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which can be
	 * different objects, stores the mode name in the shared "AudioActivity" preferences, and shows
	 * the optional toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String text) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		// This local shadows the field and refers to the service's playlist only.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except the repeat mode is also set directly on the service.
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with empty text; later calls only change the text and show it again.
			if (toast == null) {
				toast = Toast.makeText(Radio56354.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when playback is running and the service holds this
	 * activity's playlist. For example, if the service is playing another playlist, play stays
	 * visible even though playing is true.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is only shown while our own playlist is playing.
		final boolean ourPlaylist = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the given URI has a file in the audio cache. */
	boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index the current track, installs this playlist in the service with autoplay off, and
	 * starts a play intent carrying the track index. If the service is not bound yet, the same
	 * intent is also used to bind; otherwise the UI is refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// Set the current track index for our playlist
			playlist.setCurrentIndex(index);
		}

		if ((AudioItem)getListAdapter().getItem(index) != null) {
			if (audioService != null) {
				// Make sure the service plays our playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", index);
				startService(intent);
				// A null title view makes refreshPlaybackUi write the title from the service
				// again.
				titleView = null;	// Looked up again on the next title update
				
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The time view is looked up lazily because the controls are inflated from a stub and onStop
	 * drops cached views.
	 */
	void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and every call here passes one of those three.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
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
	 * Records the text in statusText before showing it, so the title survives a configuration
	 * change through the bundle even when the view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sends the manager a playlist shell with only id, modes and owner, plus the resource arrays
	 * of files, titles, descriptions and types to fill it from; the manager saves the result and
	 * answers with PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.EXPAND", null, this, Radio56354_PlaylistManager.class);
		final Playlist playlist = new PlaylistBuilder(this)
			.setId("Radio56354/radio_playlist_337041_283381_56354")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56354_track_files);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56354_track_titles);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56354_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56354_track_types);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56354_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If no shell could be built, the list is shown again with whatever playlist is
			// already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}

	/**
	 * The mode is taken from the activity's playlist first, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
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
	 * Stores the first visible row and the pixel top of its view so setupListAdapter can restore
	 * the exact scroll. For example, row 5 scrolled 20px above the top is saved as listIndex 5 and
	 * listTop -20.
	 */
	private void savePlaylistState() {
		final int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		final int listTop = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					// Playback state and current track index are stored only when a playlist
					// exists.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * The playlist counts as playing whenever the bound service holds the same playlist, whatever
	 * its playback state; many handlers here act only when this is true.
	 */
	final boolean isPlaylistPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Share text precedence: the service's now-playing text, unless it is the no_track string,
	 * plus the current item's shareable URI; otherwise the text built from this playlist's current
	 * item; otherwise the activity title.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		Intent intent;

		// Check if a track is playing and build a status string from it
		if (audioService != null && audioService.hasCurrentTrack()) {
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// We're not actively playing, just use the current track
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
		}

		// Finally, create the intent and give it the text
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels a pending start, so a menu created later will not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the UI only while the service holds this playlist. The title is rewritten only when
	 * titleView was cleared, the time shows the service position or "0:00" when it reports -1, and
	 * positionRunnable is posted one second ahead only while playing.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			// While the player is active show the current track title and position.
			if (audioService.hasCurrentTrack()) {
				// If the title view is null we need to rebind it.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// Schedule the next position update while playing
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionRunnable, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// Buttons are updated even when there is no current track, so a stopped service shows
			// the play button.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the playlist manager to write the current playlist to the JSON file used by
	 * loadPlaylist; the manager answers with PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.action.SAVE", null, this, Radio56354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56354_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	// Merges the service's playback position and state into a newly loaded playlist
	// and hands it to the audio service.
	private void mergeServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// When the service's playlist already matches the activity's, the index fix is
				// skipped and only the playback state is copied.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					// The service's own index is kept only if it points at the item actually
					// playing; -1 or a mismatch triggers the lookup.
					if (trackIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// If no lookup succeeded, the loaded playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Keep the playback state of the running service.
				loadedPlaylist.setPlaybackState(audioService.getState());
			}
			// A service that had no playlist also reaches this point and receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.refresh();
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// Android lifecycle callbacks
	////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() { 
		// The tracker is told before super runs, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes control clicks by view id. Prev and next go to the service when it is playing this
	 * playlist; otherwise they only move this playlist's cursor and redraw the rows. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View sourceView) {
		if (sourceView != null) {
			final int sourceId = sourceView.getId();
			if (sourceId == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before play, so the button always plays
					// this list from its current index, or from 0 if there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (sourceId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (sourceId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (sourceId == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (sourceId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (sourceId == R.id.indicator_shuffle_box) {
				final PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (sourceId == R.id.indicator_repeat_box) {
				// The next repeat mode is chosen from the mode stored by PodcastPreferences, not
				// from the playlist object.
				final RepeatMode mode = PodcastPreferences.getRepeatMode(this);
				switch (mode) {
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

	/**
	 * The menu item id holds the list position the item was added with, and listOffset turns it
	 * back into a playlist index; the group id selects the action. Any known group returns true
	 * whether or not its action ran, while unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		// An invalid position skips all handling and goes straight to super.
		if (itemId != AdapterView.INVALID_POSITION) {
			itemId += listOffset;
			switch (groupId) {
			case 1:	// Ringtone
				if (ringtoneEnabled) {
					setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:	// Notification
				if (notificationEnabled) {
					setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm 
				if (alarmEnabled) {
					setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:	// Share via
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getItem(itemId);
						if (playlistItem != null) {
							String shareText = buildNowPlayingText(playlistItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
							}
							// A plain-text ACTION_SEND intent; an empty text for the item falls
							// back to the activity title.
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:	// Track info
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						playlistItem.getType().isLiveStream();
						infoItem = playlistItem;
						// Shows the "getting track info" progress dialog; its onPrepareDialog
						// branch starts the loader for infoItem.
						showDialog(0x03);
					}
				}
				break;
			case 11:// Store in cache, automatically play when ready
				if (playlist != null) {
					final AudioItem courseItem = playlist.getItem(itemId);
					if (courseItem != null) {
						// Only downloadable, non-live items are cached. With a bound cache service
						// the download is started directly; otherwise the cache service is started
						// with a DOWNLOAD intent carrying the URI and the autoplay flag.
						if (courseItem.isDownloadable() && !courseItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(courseItem.getUri(), false, true);
							} else {
								// Start the cache service to perform the download
								final Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", courseItem.getUri());
								intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:// Store in cache, do not automatically play when ready
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(itemId);
					if (mediaItem != null) {
						if (mediaItem.isDownloadable() && !mediaItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(mediaItem.getUri(), false, false);
							} else {
								// Start the cache service to perform the download
								final Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", mediaItem.getUri());
								intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:// Cancel download
				if (playlist != null && audioCacheService != null) {
					final AudioItem courseItem = playlist.getItem(itemId);
					if (courseItem != null) {
						audioCacheService.cancelDownload(courseItem.getUri());
					}
				}
				break;
			case 14:// Play/Replay
				playTrackAt(itemId);
				break;
			case 15:// Resume
				playTrackAt(itemId);
				break;
			case 16:// Pause
				// Pause and stop act only when the service holds this playlist and the index is
				// valid, so rows from another playlist cannot stop unrelated playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restart rewinds the service only when it holds this playlist; otherwise it only
			// resets the cached progress for the item to 0. The rows are redrawn only when
			// something changed.
			case 18:{// Restart
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
							changed = true;
						}
					}
					if (changed) {
						final BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:// Delete download
				if (playlist != null) {
					final AudioItem courseItem = playlist.getItem(itemId);
					if (courseItem != null) {
						if (audioCacheService != null) {
							// Without a bound cache service the delete is sent as a DELETE intent
							// to the cache service instead.
							audioCacheService.deleteFromCache(courseItem.getUri());
						} else {
							// Start the cache service to perform the delete
							final Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", courseItem.getUri());
							startService(intent);
						}
					}
				}
				break;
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
	 * Sets up the layout, controls, theme and context menu, restores dialog and refresh state from
	 * the bundle, then picks where the playlist comes from. An expandable playlist is loaded
	 * through the manager and arrives later by broadcast; otherwise it is built from resources at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the radio controls layout and set the listeners on the control buttons.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep their own layout id, so the later lookups of
			// play, pause and stop find them.
			stub.setInflatedId(android.view.View.NO_ID);
			final View controlsView = stub.inflate();
			if (controlsView == null) {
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
		
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeStyle(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeIndex);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		final View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}
		boolean build = false;
		boolean show = false;
		// show becomes true if the track-info dialog was open or a track-info load was in progress
		// when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			show = showingTrackInfo;
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			show = (infoItem != null) ? true : show;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When the manager is not already loading, expandability is worked out and either a load
		// is started or a direct build is chosen.
		if (!Radio56354_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56354_track_types, R.array.Radio56354_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload regardless of age while track info is being restored, otherwise accept a day-old playlist
				long maxAge = (showingTrackInfo || show) ? 0 : (24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			} else {
				build = true;
			}
		} else {
			// While a load is running, the restored flags are kept, and they are recomputed only
			// on a fresh start with no bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio56354_track_types, R.array.Radio56354_track_files);
			}
			if (Radio56354_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();	// Will be hidden when the playlist manager reports back
			}
		}
		// The non-expandable case builds the whole playlist from the resource arrays and shows it
		// at once, with no manager round-trip.
		if (build) {
			playlist = new PlaylistBuilder(this)
				.setId("Radio56354/radio_playlist_337041_283381_56354")
				.addTracks(this,
						R.array.Radio56354_track_files,
						R.array.Radio56354_track_titles,
						R.array.Radio56354_track_descriptions,
						R.array.Radio56354_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
			setupListAdapter(listView);
		}

		// The volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		AppHelper.init(this);
	}

	/**
	 * Items are added with the raw list position as their id; onContextItemSelected adds
	 * listOffset back. Nothing is added for an invalid index, so the menu only gets the header
	 * from super.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			// Set the context menu header
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioItem != null) {
				// The track-info entry is added only for a non-null item, and each other entry
				// only when its enable flag is set.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 shows stored track info and dialog 3 is the indeterminate loading dialog; both get
	 * listeners that hold this activity. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:{// Track info
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener54(this))
			.setOnCancelListener(new TrackInfoCancelListener54(this))
			.create();
			break;
		}
		case 3:{// Loading track info
			ProgressDialog loadDialog = new ProgressDialog(this);
			dialog = loadDialog;
			loadDialog.setMessage(getString(R.string.getting_track_info));
			loadDialog.setIndeterminate(true);
			loadDialog.setOnCancelListener(new LoadCancelListener54(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the radio menu and then the default menu. The share provider receives a share
	 * intent built at menu creation time. The refresh item is kept only when needed, and a spinner
	 * requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Pass the share intent off to the share action provider
		if (shareAvailable) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Hide the refresh item if refreshing isn't enabled; otherwise start
		// any progress animation that was waiting for the item.
		if (needRefreshAction) {
			// The refresh item is looked up after both inflations, so it may come from either menu
			// resource.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the track-info task and drops references to the service and the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// List callbacks
	////////////////////////////////////////////////////////////////////////

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Negative indices are ignored; valid clicks start playback of that track.
		final int index = position + listOffset;
		if (index >= 0) {
			playTrackAt(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Handles playback, share, refresh, repeat and shuffle items first; anything left unhandled
	 * goes to ActionBarHelper and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored before expanding, so setupListAdapter can restore it
			// when the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();
			handled = true;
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
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		default:
			break;
		}
		
		// Let the action bar helper handle the remaining items
		if (!handled) {
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				handled = true;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Dialog 2 refills the track-info dialog from the stored fields, hiding the heading, divider
	 * and text of every empty field. Dialog 3 starts the loader for infoItem: live streams use
	 * DownloadTask2, asset items AssetLoadTask, and other items FileTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Restore the track info dialog if necessary
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleView.setText(trackInfoTitle);
					} else {
						trackTitleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (trackArtistView != null) {
						trackArtistView.setText(trackInfoArtist);
						trackArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (trackArtistView != null) {
						trackArtistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setText(trackInfoAlbum);
						trackAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (trackYearView != null) {
						trackYearView.setText(trackInfoYear);
						trackYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (trackYearView != null) {
						trackYearView.setVisibility(View.GONE);
					}
				}

				View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutCastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutCastHeadingView != null) {
						shoutCastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutCastLineView != null) {
						shoutCastLineView.setVisibility(View.VISIBLE);
					}
					if (trackShoutCastView != null) {
						trackShoutCastView.setText(trackInfoShoutcast);
						trackShoutCastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutCastHeadingView != null) {
						shoutCastHeadingView.setVisibility(View.GONE);
					}
					if (shoutCastLineView != null) {
						shoutCastLineView.setVisibility(View.GONE);
					}
					if (trackShoutCastView != null) {
						trackShoutCastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionView != null) {
						trackDescriptionView.setText(trackInfoDescription);
						trackDescriptionView.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView parentView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (parentView != null) {
							// The scroll runnable is posted so it runs after the ScrollView has
							// been laid out.
							parentView.post(new ScrollToBottomRunnable(this, parentView));
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (trackDescriptionView != null) {
						trackDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3){
			// Start the task that reads the track info
			final AudioItem item = infoItem;
			if (item != null) {
				// Live streams are read over the network through the metadata listener, while
				// stored tracks use TrackInfoCallback54.
				if (item.getType().isLiveStream()) {
					infoItem = item;
					MetadataListener2 callback = new MetadataListener2(this, item);
					DownloadTask2 task = new DownloadTask2(callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					infoItem = item;
					TrackInfoCallback54 callback = new TrackInfoCallback54(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						infoTask = assetTask;
						try {
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// An asset path is prefixed with the playlist folder when there is
							// one; folder "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable54(this, item));
							}
						}
					} else {
						FileTask task = new FileTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item there is nothing to load, so a runnable is posted.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, a
	 * SAVED status reloads the saved copy if it is under a day old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			PlaylistStatus status = Radio56354_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is no older than a day
				long maxAgeMsecs = 24 * 60 * 60 * 1000;	// 1 day
				loadPlaylist(maxAgeMsecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is applied later in onResume, not here.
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
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back: list state, track-info
	 * item and fields, refresh flags, expandability and status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the ListView state (scroll position, etc.)
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}

		// Save the track information dialog state, if any
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			final View parentView = trackInfoView.findViewById(R.id.scrollview);
			if (parentView != null) {
				trackInfoScrollY = parentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh action state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Applies the theme, reads the player type, binds to the audio service once, and registers the
	 * three receivers that onStop unregisters. Each receiver is registered only while its field is
	 * null, and refreshPlaybackUi then syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service that does the playback.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback state updates from the audio service
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Results from the ringtone service (used for setting ringtones,
		// notification sounds and alarm sounds).
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register for all playlist updates
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the loading task,
	 * unbinds, unregisters every receiver, and drops cached views so they are looked up again
	 * after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// Don't save while a save is already running
			if (!Radio56354_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// If the task is running we cancel it and don't bother updating the UI.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		// Unbinding also happens when the bind was only requested, because bindService registers
		// the connection before it connects.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Hides the spinner because refreshMenuItem may belong to a menu that is rebuilt before
		// the activity returns.
		hideRefreshProgress();
		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	////////////////////////////////////////////////////////////////////////
	// Inner Classes
	////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio56354 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist. State
	 * changes update the buttons, seek bar, time and title, and then redraw the list rows so their
	 * status reflects the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Radio56354 activity;

		public AudioServiceReceiver(Radio56354 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only handle service events while our playlist is the one playing
			if (activity.isPlaylistPlaying()) {
				if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
					final String stateText = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
					intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
					// The state extra is parsed as a PlaybackState name.
					switch (PlaybackState.valueOf(stateText)) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.positionUpdater != null && activity.currentTimeView != null) {
							activity.positionUpdater.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up lazily because onStop sets it to null.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.positionUpdater != null && activity.currentTimeView != null) {
							activity.positionUpdater.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// When playback stops, the title is blanked unless it already shows the
						// no_track string.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						if (activity.positionUpdater != null && activity.currentTimeView != null) {
							activity.positionUpdater.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Don't update the position - it didn't change; the time blinks instead
						activity.updatePlayPauseButtons(false);
						if (activity.positionUpdater != null) {
							// Paused keeps the last time and starts the position updater instead.
							activity.positionUpdater.start();
						}
						break;
					default:
						break;
					}
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The seek position defaults to 0 when the extra is missing and is
						// formatted by TimeFormatter for the time view.
						int seek = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seek);
						activity.setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						int seek = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
						activity.setCurrentTimeText(TimeFormatter.format(seek));
					}
				} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Text that arrives while the service
					// is stopped is shown as empty instead, unless the title already shows
					// no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}
					activity.setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here
				} else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a missing message leaves the
					// title unchanged.
					final String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist with
	 * the user's current repeat and shuffle modes and merge it with the service. NOT_LOADED falls
	 * back to expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio56354 activity;

		public PlaylistManagerReceiver(Radio56354 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// React to the playlist manager service state
			String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service if the service has no playlist or is playing ours
				boolean oldPlaylistPlaying = false;
				// Checked before activity.playlist is replaced below, because the test compares
				// the service's playlist with the old one.
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
					oldPlaylistPlaying = true;
				}
				final RepeatMode currentRepeatMode = PodcastPreferences.getRepeatMode(activity);
				final PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
				final Playlist savedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

				if (savedPlaylist != null) {
					activity.playlist = savedPlaylist;
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlaylistMode(currentPlaylistMode);

					activity.mergeServicePlaylist(activity.playlist);

					activity.setupListAdapter(activity.getListView());
					// The loaded playlist is saved again with the current repeat and shuffle modes
					// applied.
					activity.savePlaylist();

					if (oldPlaylistPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					// After the swap the controls are synced, and the blinking time is restarted
					// if the service was left paused on this playlist.
					activity.refreshPlaybackUi();
					if (activity.audioService != null && activity.isPlaylistPlaying()) {
						if (activity.audioService.getState() == PlaybackState.Paused) {
							if (activity.positionUpdater != null) {
								activity.positionUpdater.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build the playlist from the resources instead
				activity.expandPlaylist();
			} else if ("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the expanded playlist to the service if the service has no playlist or is playing ours
				boolean oldPlaylistPlaying = false;
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
					oldPlaylistPlaying = true;
				}
				final RepeatMode currentRepeatMode = PodcastPreferences.getRepeatMode(activity);
				final PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
				final Playlist savedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

				if (savedPlaylist != null) {
					activity.playlist = savedPlaylist;
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlaylistMode(currentPlaylistMode);

					activity.mergeServicePlaylist(activity.playlist);

					activity.setupListAdapter(activity.getListView());

					if (oldPlaylistPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// The spinner is hidden even when the broadcast carried no playlist.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist has been saved
			} else if ("com.mivorio.dev283381.app337041.Radio56354.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING needs handling: it stops the refresh spinner that
					// expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio56354 activity;

		public SetRingtoneReceiver(Radio56354 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
