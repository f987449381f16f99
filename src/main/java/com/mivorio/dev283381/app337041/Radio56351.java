/*
 * Shows one built-in radio playlist in a list and drives a playback service with start-service
 * intents for play, pause, stop, previous and next. The playlist is built from resource arrays or,
 * when expandable, loaded, expanded and saved as a JSON file by a playlist manager service whose
 * broadcasts come back through a receiver. Receivers registered in onStart and removed in onStop
 * share the playlist, service, seek bar and title fields with this class. Context menu groups
 * handle sound setting, sharing, track info shown through progress and info dialogs, and cached
 * downloads. Shuffle and repeat modes go to both playlists and shared preferences, and scroll
 * position and dialog text survive recreation.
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

public class Radio56351 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids passed to showDialog; TRACK_INFO_PROGRESS is shown first, and its onPrepareDialog
	 * branch starts the background task that fetches the track details.
	 */
	private static final int TRACK_INFO = 2;
	private static final int TRACK_INFO_PROGRESS = 3;

	private Radio56351$PlaylistManagerReceiver playlistManagerReceiver;
	private TrackInfoTask loadTask;
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog, written to the bundle only while that dialog is
	 * showing and read back in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * Track details shown by the TRACK_INFO dialog; each null or empty value hides its heading,
	 * line and text in onPrepareDialog, and all of them survive recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; a non-null value in the saved bundle makes onCreate treat
	 * the info dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running track-info task, cancelled in onDestroy and cleared when opening an asset fails.
	 */
	TrackInfoTask pendingTask;

	/**
	 * True when the resource arrays describe a playlist the manager service can expand; it chooses
	 * between loading a saved file and building from arrays, and gates the reload in onRestart and
	 * the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * List scroll state from the restored bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null whenever refresh is removed
	 * from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	// Added to list positions before they are used as playlist indexes
	private int positionOffset;

	/**
	 * Playlist shown in the list; the playlist-manager receiver replaces it after a load or
	 * expansion, and it can be null until one arrives.
	 */
	Playlist playlist;

	/**
	 * Looked up lazily by resetSeekBar; the service receiver checks it for null before use, and
	 * onStop clears it.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared with the no-track string by the service receiver.
	 */
	String statusText;

	/**
	 * Bound playback service, cleared in onDestroy; playback commands are sent as start-service
	 * intents built from its action strings rather than as direct calls.
	 */
	AudioService audioService;
	private Radio56351$AudioServiceReceiver audioServiceReceiver;

	boolean audioCacheServiceConnected;
	AudioCacheService audioCacheService;

	private Radio56351$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means the theme is not yet resolved; onCreate replaces it with the style from
	 * ActionBarHelper.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showMessage, so repeated prompts reuse one toast instead of creating
	 * a new one each time.
	 */
	private Toast toast = null;

	/**
	 * Together with serviceBindRequested it decides binding: onStart binds only when both are
	 * false, playTrack binds when not connected, and onStop unbinds if either is true and then
	 * clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags are not changed in this class, so the context menu offers only share and track
	 * info, and the sound groups in onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * False keeps the share action out of the options menu.
	 */
	private boolean shareVisible = false;

	boolean shuffleAvailable = false;

	/**
	 * Posts track-info error runnables so they run after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new Radio56351AudioServiceConnection(this);
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);

	/**
	 * Blinks the elapsed time while paused; startTimeBlinking starts it and stopTimeBlinking stops
	 * it.
	 */
	ProgressController playbackTimer = new ProgressController(new BlinkListener(this));
	/**
	 * Posted one second after updatePlaybackUi sees the service playing.
	 */
	Runnable positionUpdater = new PositionUpdateRunnable(this);

	/**
	 * Builds share text for an item: the title, then album, artist and year in parentheses joined
	 * by commas, then a shareable URI after a space. For example title "Song", no album, artist
	 * "Band" and year "1999" give "Song (Band, 1999)". A null item gives empty track text, and the
	 * result is always formatted through the listening_to resource.
	 */
	private String describeTrack(AudioItem item)
	{
		String title;
		if (item != null)
		{
			title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.getUri();
				}
			}
			else
			{
				// Untitled items skip album, artist and year entirely and fall back to the URI
				// alone, or to an empty text when there is none.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					title = item.getUri();
				}
				else
				{
					title = "";
				}
			}
		}
		else
		{
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Hands a playlist item to SetRingtoneService as a ringtone, notification or alarm sound after
	 * checking, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones only, that the device has a phone. Each
	 * failed check shows its own toast. type must be one of the three RingtoneManager constants,
	 * or building the storage and live-stream toasts throws.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem;
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				else
				{
					selectedItem = null;
				}
				if (selectedItem != null)
				{
					if (selectedItem.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone, so only an explicit
						// PHONE_TYPE_NONE blocks ringtones.
						boolean noPhone = telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							service.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							service.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(service);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the oldest
	 * accepted age in milliseconds (86400000 is 24 hours); the result comes back as a broadcast to
	 * the playlist-manager receiver, which expands on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.LOAD", null,
				this, Radio56351_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
				"Radio56351_playlist.json");
		loadIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row and offset savePlaybackPosition stored under listIndex and listTop, both defaulting to
	 * 0. The argument is only null-checked; scrolling itself uses getListView().
	 */
	void setupListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio56351));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int firstVisibleItem = preferences.getInt("listIndex", 0);
				int paddingTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(firstVisibleItem, paddingTop);
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which can be a
	 * different object, stores the enum name under PLAYLIST_MODE and shows the prompt if one is
	 * given. getPlaylistMode reads the playlist, not this stored value.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String promptText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (promptText != null && promptText.length() > 0)
		{
			showMessage(promptText);
		}
	}

	/**
	 * Same pattern for repeat: service, then local playlist, then the REPEAT_MODE key in the same
	 * preferences file, each step skipped when its target is null.
	 */
	private void setRepeatMode(RepeatMode mode, String promptText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (promptText != null && promptText.length() > 0)
		{
			showMessage(promptText);
		}
	}

	/**
	 * Null or empty prompts are ignored; the single toast is created on first use and its text is
	 * replaced on each call.
	 */
	private void showMessage(String promptText)
	{
		if (promptText != null && promptText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(promptText);
				toast.show();
			}
		}
	}

	/**
	 * Shows at most one of play and pause; pause appears only when isPlaying is true and the
	 * service holds this playlist, so isPlaying true with another playlist in the service still
	 * shows play. Buttons are looked up lazily and skipped if absent.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playVisible = !isPlaying || !isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!playVisible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playVisible)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for that URI.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Selects the track, pushes the whole playlist to the service and starts playback of that
	 * index, binding first if not yet connected. The item is read through getListAdapter(), so the
	 * adapter must be set; nothing is sent when the service is null.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, Radio56351.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
					position);
			startService(startIntent);
			// Clearing the cached title view makes updatePlaybackUi look it up again and fill it
			// from the service's now-playing text.
			trackTitleView = null;
			if (!serviceConnected)
			{
				serviceBindRequested = true;
				bindService(startIntent,
						audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Pushes newPlaylist to the service while keeping the service's current track selected. If the
	 * service holds a list that matches neither the activity playlist nor newPlaylist, it returns
	 * without pushing. The playlist receiver assigns the activity playlist before calling, so
	 * matches(playlist) then compares against newPlaylist itself.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the track the service is playing selected in the new playlist
					int selected = servicePlaylist.getCurrentIndex();
					// If the service index is -1 or points at an item other than the service's
					// current one, the current item is searched in newPlaylist with indexOf, then
					// by URI; e.g. a stale service index 4 with the current track at position 2 of
					// the new list selects 2.
					if (selected == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(selected), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							selected = newPlaylist.indexOf(currentItem);
							if (selected == -1)
							{
								selected = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							selected = -1;
						}
					}

					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(selected))
					{
						newPlaylist.setCurrentIndex(selected);
					}
				}
				// Copies the service's playback state into the new list, even when the two lists
				// already match.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service has no playlist, so an idle service receives
			// newPlaylist directly.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Looks up the time view once and caches it; the text is dropped when the layout has no such
	 * view.
	 */
	void setElapsedText(String value)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeLabel(int type)
	{
		String label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Stores the text in statusText before touching the view, so the title survives in the bundle
	 * even when the view is not found.
	 */
	void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Requests a full rebuild: an empty playlist with this radio's id, current shuffle mode,
	 * repeat OFF and this class as owner is sent with the ids of the file, title, description and
	 * type arrays, the JSON filename and a save flag. The spinner shown afterwards is hidden by
	 * the manager receiver's expanded or expansion-error branch. If the builder returns null, a
	 * toast is shown and the list is set up with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.EXPAND", null,
				this, Radio56351_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Radio56351/radio_playlist_337041_283381_56351")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (newPlaylist != null)
		{
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
					newPlaylist);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56351_track_files);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56351_track_titles);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56351_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56351_track_types);
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
					"Radio56351_playlist.json");
			expandIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}

	/**
	 * Prefers the activity playlist's mode, then the service's, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top pixel offset so setupListAdapter can restore the
	 * scroll; e.g. row 5 scrolled 12 px up stores 5 and -12. The playback state name and current
	 * index are added only when a playlist exists.
	 */
	private void savePlaybackPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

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
	 * True only when the service exists, a playlist is loaded and the service holds the same
	 * playlist; most playback UI updates are gated on it.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. When the service has a track, the text is its
	 * now-playing line plus a shareable URI; otherwise it is describeTrack of the selected
	 * playlist item, and an empty result falls back to listening_to with the activity title.
	 */
	private Intent createShareIntent()
	{
		String title = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
			{
				title = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasShareableUri())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			title = describeTrack(playlist.getCurrentItem());
		}

		String description;
		if (title.length() != 0)
		{
			description = title;
		}
		else
		{
			String appName = ActionBarHelper.getActivityTitle(this, themeId);
			description = getString(R.string.listening_to, appName);
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, description);

		return sendIntent;
	}

	/**
	 * Stops the timer only once the time view has been looked up, then forces that view visible.
	 */
	void stopTimeBlinking()
	{
		if (playbackTimer != null && timeCurrentView != null)
		{
			playbackTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts an indeterminate progress view on the refresh item or, when the menu is not built yet,
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred request, so a later menu build does not show the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setElapsedText("0:00");
	}

	/**
	 * Refreshes title, elapsed time and buttons only while the service holds this playlist. A
	 * position of -1 shows 0:00, and the title is set only when the cached title view is null,
	 * which playTrack and onStop arrange.
	 */
	final void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int startPosition = audioService.getPosition();
				if (startPosition != -1)
				{
					setElapsedText(TimeFormatter.format(startPosition));
				}
				else
				{
					setElapsedText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Schedules the position updater after one second, only while playing and once
					// the time view is known.
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			}
			else
			{
				setElapsedText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the current playlist, possibly null, to the manager service to be written to the JSON
	 * file.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.action.SAVE", null,
				this, Radio56351_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
				"Radio56351_playlist.json");
		saveIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(saveIntent);
	}

	void startTimeBlinking()
	{
		if (playbackTimer != null)
		{
			playbackTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// The tracker is notified before the default handling may finish the activity.
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play pushes the playlist and starts the current index, or 0 without a playlist; pause and
	 * stop send the service's actions. Previous and next go to the service only when it holds this
	 * playlist; otherwise they move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, Radio56351.this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null, Radio56351.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, Radio56351.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, Radio56351.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, Radio56351.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE according to the mode getPlaylistMode
				// reports.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					// Turn shuffle on
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					// Turn shuffle off
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the mode read
				// from preferences.
				RepeatMode mode = PodcastPreferences.getRepeatMode(this);
				switch (mode)
				{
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
	 * The item id is the list position set by onCreateContextMenu and the group id picks the
	 * action; positionOffset is added back to get the playlist index. Known groups return true
	 * even when their action is skipped, while unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int position = positionOffset + itemId;
			switch (item.getGroupId())
			{
				case 1:     // Ringtone
					if (ringtoneEnabled)
					{
						setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:     // Notification sound
					if (notificationSoundEnabled)
					{
						setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:     // Alarm sound
					if (alarmSoundEnabled)
					{
						setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:     // Share
					if (shareEnabled)
					{
						String description;
						Intent sendIntent;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								description = describeTrack(selectedItem);
								if (description.length() == 0)
								{
									String appName = ActionBarHelper.getActivityTitle(this, themeId);
									description = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								sendIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				case 6:     // Track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(
								position);
						if (selectedItem != null)
						{
							selectedItem.getType().isLiveStream();
							trackInfoItem = selectedItem;
							// onPrepareDialog for this dialog reads trackInfoItem and starts the
							// info task.
							showDialog(TRACK_INFO_PROGRESS);
						}
					}
					break;
				case 11:     // Download and play
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() &&
								!selectedItem.getType().isLiveStream())
						{
							// With the cache service bound the download starts directly; otherwise
							// an intent carries the URI and the autoplay flag to
							// AudioCacheService.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
										selectedItem.getUri(), false, true);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
										selectedItem.getUri());
								downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 12:     // Download
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() &&
								!selectedItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
										selectedItem.getUri(), false, false);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
										selectedItem.getUri());
								downloadIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:     // Cancel download
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case 14:     // Play
				case 15:
					playTrack(position);
					break;
				case 16:     // Pause
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, Radio56351.this, audioService.getClass()));
					}
					break;
				case 17:     // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, Radio56351.this, audioService.getClass()));
					}
					break;
				case 18:     // Reset progress
					if (audioService != null && playlist != null)
					{
						boolean needNotify;
						// The current track is also rewound in the service; for any other row only
						// the cached progress is reset, and the list is redrawn only when
						// something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.rewind();

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getItemUri(position), 0);
							}
							needNotify = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							needNotify = true;
						}
						else
						{
							needNotify = false;
						}
						if (needNotify)
						{
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:     // Delete file
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(
								position);
						if (selectedItem != null)
						{
							// Deletes directly through the bound cache service, or otherwise
							// through a DELETE intent carrying the URI.
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(
										selectedItem.getUri());
							}
							else
							{
								Intent deleteIntent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null,
										this, AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI",
										selectedItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					return result;
			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the radio controls, wires the buttons and action bar, restores saved fields, then
	 * obtains a playlist. If the manager is idle, an expandable playlist is loaded from its saved
	 * file and any other is built from the resource arrays; if it is busy, only the flags are set
	 * and the spinner is shown during expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View frostedBackground = findViewById(R.id.background_frosting);
		if (frostedBackground != null)
		{
			// ARGB color whose 0x7F alpha makes the frosting partly transparent.
			frostedBackground.setBackgroundColor(0x7F333333);
		}

		// showingInfo is also true when a track-info fetch was pending at save time.
		boolean showingInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		if (!Radio56351_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56351_track_types, R.array.Radio56351_track_files);
			if (playlistExpandable)
			{
				// Only show the refresh icon if we can actually expand the playlist.
				needRefreshAction = true;

				// Passes a 24-hour maximum age normally, and 0 when restoring with track info
				// showing.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built directly from the four resource arrays with
				// repeat OFF, and the adapter is set up at once.
				playlist = new PlaylistBuilder(this)
						.setId("Radio56351/radio_playlist_337041_283381_56351")
						.addTracks(this, R.array.Radio56351_track_files,
								R.array.Radio56351_track_titles,
								R.array.Radio56351_track_descriptions,
								R.array.Radio56351_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				setupListAdapter(listView);
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are recomputed; after
			// recreation they come from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(
					this, R.array.Radio56351_track_types,
					R.array.Radio56351_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Radio56351_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	/**
	 * Items are added with the raw list position as their id and the action as the group id. The
	 * header shows the item title, and track info is offered only when the item exists; an index
	 * outside the playlist gives a menu with no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the progress dialog for fetching info and the info dialog, whose inflated view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Id 0 comes from
	 * DialogFactory, and other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_PROGRESS:
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new Radio56351LoadCancelListener(this));
				break;
			case TRACK_INFO:
				final Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Radio56351TrackInfoOkListener(this))
						.setOnCancelListener(new Radio56351TrackInfoCancelListener(this))
						.create();
				break;
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Builds the radio menu, then the default menu. The share item is kept only when shareVisible
	 * is set; the refresh item is kept only when needRefreshAction is set, and a spinner request
	 * deferred by showRefreshProgress is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(createShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running info task and drops the service, item and album-art references after the
	 * superclass has run.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService outgoingAudioService = audioService;

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Negative indexes are ignored; any other tap plays the row through playTrack.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = positionOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items marked processed stop here; the rest, including the shuffle items that return false
	 * after acting, go to ActionBarHelper and then the superclass. Refresh saves the scroll
	 * position first so setupListAdapter can restore it after the expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, Radio56351.this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				processed = true;
				break;
			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			// Shows the no-current-track toast whether or not a playlist exists.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService currentService = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			default:
				processed = false;
				break;
		}

		return processed || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll on every pause and clears the configuration-change flag.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		configurationChanging = false;
	}

	/**
	 * TRACK_INFO fills the info view from the trackInfo fields, showing a placeholder for a
	 * missing title and hiding the heading, line and text of each other empty field.
	 * TRACK_INFO_PROGRESS starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					View contentView = trackInfoView;
					TextView textView = (TextView) contentView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View horizontalRule = contentView.findViewById(R.id.artist_heading);
					View verticalRule = contentView.findViewById(R.id.artist_line);
					textView = (TextView) contentView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.GONE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					horizontalRule = contentView.findViewById(R.id.album_heading);
					verticalRule = contentView.findViewById(R.id.album_line);
					textView = (TextView) contentView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.GONE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					horizontalRule = contentView.findViewById(R.id.year_heading);
					verticalRule = contentView.findViewById(R.id.year_line);
					textView = (TextView) contentView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.GONE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					horizontalRule = contentView.findViewById(R.id.shoutcast_heading);
					verticalRule = contentView.findViewById(R.id.shoutcast_line);
					textView = (TextView) contentView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.GONE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					horizontalRule = contentView.findViewById(R.id.description_heading);
					verticalRule = contentView.findViewById(R.id.description_line);
					textView = (TextView) contentView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the new description has
								// been laid out.
								scrollView.post(new ScrollToTopRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (horizontalRule != null)
						{
							horizontalRule.setVisibility(View.GONE);
						}
						if (verticalRule != null)
						{
							verticalRule.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS:
				AudioItem selectedItem = trackInfoItem;
				if (selectedItem != null)
				{
					// The task is picked by item type: live streams use DownloadTask2 on the URI,
					// assets an AssetLoadTask on a file descriptor, and other items a FileTask on
					// the URI; each is kept in pendingTask so onDestroy can cancel it.
					if (selectedItem.getType().isLiveStream())
					{
						// Handle streams
						trackInfoItem = selectedItem;
						AltRadioStreamInfoCallback streamCallback = new AltRadioStreamInfoCallback(this, selectedItem);
						DownloadTask2 streamInfoTask = new DownloadTask2(streamCallback);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(selectedItem.getUri());
					}
					else
					{
						// Handle asset or regular files
						trackInfoItem = selectedItem;
						Radio56351TrackInfoCallback callback = new Radio56351TrackInfoCallback(this, selectedItem);
						if (selectedItem.isAsset())
						{
							// File from the assets folder
							AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
							pendingTask = assetLoadTask;
							try
							{
								String assetFilename = selectedItem.getUri();
								String directory = playlist != null ? playlist.getFolder() : null;
								String path;
								// The asset path joins the playlist folder and the item URI; e.g.
								// folder "music" and URI "a.mp3" give "music/a.mp3", while a null
								// or empty folder uses the URI alone.
								if (directory != null && !"".equals(directory))
								{
									path = directory + "/" + assetFilename;
								}
								else
								{
									path = assetFilename;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetLoadTask.execute(descriptor);
							}
							catch (IOException e)
							{
								// On failure the task and item are cleared and the error runnable
								// is posted, so it runs after this method returns.
								e.printStackTrace();
								pendingTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Radio56351TrackInfoErrorRunnable(this, selectedItem));
								}
							}
						}
						else
						{
							FileTask fileInfoTask = new FileTask(callback);
							pendingTask = fileInfoTask;
							fileInfoTask.execute(selectedItem.getUri());
						}
					}
				}
				else
				{
					// With no item, a runnable is posted instead of starting a task.
					if (handler != null)
					{
						handler.post(new TrackInfoNoItemRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * For expandable playlists, reads the manager's saved status: EXPANDED triggers a new
	 * expansion, SAVED a load with a 24-hour maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityTracker.restartSession();

			PlaylistStatus expanderStatus = Radio56351_PlaylistManager.loadStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (expanderStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// Kept until onResume, which applies it to the list view.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate and onRestoreInstanceState read back; GettingTrackInfo is
	 * written only while a fetch is pending, and TrackInfoScrollY only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View contentView = trackInfoView;
			View view = contentView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service once with a START action and player type 3, registers the three
	 * receivers if onStop cleared them, then refreshes the playback UI for whatever service state
	 * is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);

		ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

		// Re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startService = new Intent("com.mivorio.dev283381.app337041.audio.action.START",
					null, this, AudioService.class);
			startService.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(startService, audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56351$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56351$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter expanderFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			expanderFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			expanderFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			expanderFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expanderFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.ERROR");
			expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio56351$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, expanderFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist unless the manager is already saving it.
		if (playlistExpandable && !Radio56351_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected; both flags are
		// cleared so the next onStart binds again.
		if (serviceConnected || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService parentAudioService = audioService;
	}
}
