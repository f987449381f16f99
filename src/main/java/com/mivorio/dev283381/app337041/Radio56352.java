/*
 * Shows a radio playlist in a list and controls playback through an AudioService bound in onStart
 * and released in onStop. The playlist is built at once from resource arrays or, when those arrays
 * need expanding, requested from the playlist manager service by load, expand and save intents;
 * its answers arrive as broadcasts that the receiver classes apply by writing package-private
 * fields such as playlist and audioService. Buttons and context-menu entries send action intents
 * to the service, and shuffle and repeat choices go to both playlists and to shared preferences.
 * Scroll position, track-info contents, status text and refresh progress survive recreation
 * through saved state.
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
import android.content.res.AssetManager;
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
 * Activity that displays a playlist and plays an audio file when an item is
 * clicked.
 */
public class Radio56352 extends SherlockListActivity implements View.OnClickListener
{

	/**
	 * Passed as the file name in the load, expand and save intents, so all three manager
	 * operations read and write the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Radio56352_playlist.json";

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id once and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO_CANCELLABLE = 3;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so every start registers a fresh instance.
	 */
	private Radio56352$AudioServiceReceiver audioReceiver;

	private Radio56352$SetRingtoneReceiver ringtoneReceiver;

	private Radio56352$PlaylistManagerReceiver playlistManagerReceiver;

	boolean audioCacheBound;

	/**
	 * -1 means the theme style has not been resolved; onCreate fetches it only in that case, and
	 * it is used for action bar theming and for the generic title in share text.
	 */
	int themeId = -1;

	/**
	 * One toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Inflated when the track info dialog is first created; onPrepareDialog fills its child views
	 * and onSaveInstanceState reads its scroll offset, both skipping the work while it is null.
	 */
	private View trackInfoView;

	/**
	 * Set by the audio service connection and read directly by the receivers; it is null before
	 * binding completes and after onDestroy, so every playback path checks it before use.
	 */
	AudioService audioService;

	/**
	 * When this is null, the cache actions in the context menu fall back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	AudioCacheService cacheService;

	/**
	 * serviceBound and bindPending together guard binding: onStart binds only when both are false,
	 * playTrack binds when not yet bound, and onStop unbinds when either is set and then clears
	 * both.
	 */
	boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private CacheSyncTask2 expandTask;

	/**
	 * Set while the activity is being recreated for a configuration change.
	 */
	private boolean configurationRetained;

	/**
	 * True when the track resource arrays describe a playlist that the manager must expand; it
	 * selects the loading path in onCreate, the reload in onRestart and the save in onStop, and is
	 * kept in saved state across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * List view scroll state: captured in onSaveInstanceState, read back in
	 * onRestoreInstanceState, applied once in onResume and then cleared so later resumes do not
	 * jump back.
	 */
	private Parcelable listState;

	// Menu items.
	private MenuItem refreshMenuItem;

	/**
	 * refreshInProgress records that progress should be shown once the refresh menu item exists;
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean refreshInProgress, needRefreshAction;

	/**
	 * When showingTrackInfo is true the info dialog is filled from the trackInfo fields; onCreate
	 * also uses it to request a zero maximum age when loading the saved playlist.
	 */
	boolean showingTrackInfo, autoRefresh = false;

	/**
	 * Added to list view positions to turn them into playlist indices in the click and
	 * context-menu handlers.
	 */
	private int listOffset;

	/**
	 * Feature switches checked both when the context menu is built and when an entry is handled;
	 * shareProviderEnabled chooses between wiring the share action provider and removing the share
	 * menu item.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true,
					shareProviderEnabled = false;

	// We hold onto this item while we update its info.
	AudioItem trackInfoItem;

	/**
	 * Track details shown by the info dialog; all six are written to and read from the saved
	 * instance state so an open dialog keeps its content across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Replaced by the playlist manager receiver whenever a loaded or expanded playlist arrives, so
	 * it can be null until the first load finishes when the playlist is expandable.
	 */
	Playlist playlist;

	/**
	 * Posts the fallback runnables from onPrepareDialog so they run after the current dialog
	 * callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds whichever info task onPrepareDialog started, so onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;

	TrackInfoLoader loadTask;

	/**
	 * seekBar, elapsedView and statusText are shared with the receivers; statusText mirrors the
	 * last text given to setTrackTitle even when no title view exists.
	 */
	SeekBar seekBar;

	TextView elapsedView;

	String statusText;

	/**
	 * audioConnection is the object passed to both bindService and unbindService, so the same
	 * instance must be used for the whole bind/unbind pair.
	 */
	private ServiceConnection audioConnection = new Radio56352AudioConnection(this);
	private ServiceConnection cacheConnection = new Radio56352CacheConnection(this);

	/**
	 * Started to blink the elapsed time while playback is paused and stopped when playback starts,
	 * stops or prepares.
	 */
	ProgressController controlsHelper = new ProgressController(new Radio56352ProgressListener(this));

	/**
	 * Builds share text for a track. With a title, album, artist and year follow in parentheses,
	 * then the URI if shareable; for example title "Song", album "A", artist "B" and no year give
	 * "Song (A, B)". Without a title it falls back to the URI alone. A null item yields an empty
	 * string, and any non-empty result is wrapped in the listening_to format string.
	 */
	private String getTrackDescription(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			description = item.getTitle();

			if (description != null && description.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one of album, artist and year is
				// non-empty, and the present ones are joined by ", " in that order.
				if (hasAlbum || hasArtist || hasYear)
				{
					description = description + " (";

					if (hasAlbum)
					{
						description = description + album;

						if (hasArtist)
							description = description + ", " + artist;

						if (hasYear)
							description = description + ", " + year;
					}
					else if (hasArtist)
					{
						description = description + artist;

						if (hasYear)
							description = description + ", " + year;
					}
					else if (hasYear)
						description = description + year;

					description = description + ")";
				}

				// The URI is added only when the item reports it as shareable, separated from the
				// title part by one space.
				if (item.hasShareableUri())
				{
					if (description.length() > 0)
						description = description + " ";

					description = description + item.getUri();
				}
			}
			else
			{
				// Without a title, fall back to the track's path.
				String path = item.getUri();

				if (path != null && path.length() > 0)
					description = item.getUri();
				else
					description = "";
			}
		}

		// An empty result stays empty rather than being wrapped, so callers can detect that no
		// description exists and substitute a generic title.
		if (description.length() > 0)
			description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, that the device has phone service; each
	 * failed check shows a toast. When all pass it starts SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type, and the service's answer comes back as a
	 * broadcast to the ringtone receiver.
	 */
	private void setTrackAs(int position, int type)
	{
		// First check to see that external storage is mounted.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
			Toast.makeText(
							this,
							getString(R.string.unable_to_set_no_external_storage,
											getTypeLabel(type)), Toast.LENGTH_LONG).show();
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.getType().isLiveStream())
						Toast.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
														getTypeLabel(type)), Toast.LENGTH_LONG).show();
					else
					{
						// If this device has no phone services, only allow
						// setting of notification and alarm sounds.
						boolean hasTelephony = true;
						TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

						// PHONE_TYPE_NONE marks a device without telephony; only the ringtone type
						// is refused then, while notification and alarm sounds still go through.
						if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
							hasTelephony = false;

						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
											playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Start loading the app's previous playlist, if any.
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.action.LOAD", null,
						this, Radio56352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the playlist adapter on the first call and afterwards only swaps its playlist, then
	 * scrolls back to the position saved by saveListPosition under listIndex and listTop,
	 * defaulting to the top of the list when nothing was saved.
	 */
	void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			// Create or update the list adapter. This adapter should display
			// the current playlist.
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56352);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Come back to the saved position in the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int pixel = prefs.getInt("listTop", 0);
				ListView listView = this.getListView();
				listView.setSelectionFromTop(index, pixel);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stores the mode name under PLAYLIST_MODE in the shared activity
	 * preferences; the toast appears only for a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode value, String displayMessage)
	{
		if (playlist != null)
			playlist.setPlaylistMode(value);

		// If the service has a playlist, set its playback mode.
		if (audioService != null)
		{
			Playlist p = audioService.getPlaylist();

			if (p != null)
				p.setPlaylistMode(value);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (displayMessage != null && displayMessage.length() > 0)
			showToast(displayMessage);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE; the repeat box in onClick chooses the next mode from
	 * PodcastPreferences.getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode newMode, String modeMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.setRepeatMode(newMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0)
			showToast(modeMessage);
	}

	/**
	 * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and this activity's playlist is the
	 * one in the service; in every other case play is shown and pause hidden. The buttons are
	 * looked up lazily because the control bar comes from a ViewStub and the fields are not always
	 * set.
	 */
	void updatePlayButtons(boolean isPlaying)
	{
		boolean currentTrackIsNowPlaying = isPlaying && isPlayingPlaylist();

		if (play == null)
			play = (ImageButton)findViewById(R.id.play);

		if (play != null)
		{
			if (currentTrackIsNowPlaying)
				play.setVisibility(View.GONE);
			else
				play.setVisibility(View.VISIBLE);
		}

		if (pause == null)
			pause = (ImageButton)findViewById(R.id.pause);

		if (pause != null)
		{
			if (currentTrackIsNowPlaying)
				pause.setVisibility(View.VISIBLE);
			else
				pause.setVisibility(View.GONE);
		}
	}

	// Checks whether the audio cache holds a file for the given path.
	boolean isTrackCached(String path)
	{
		// True only with a bound cache service, a non-empty path and an existing file at the cache
		// service's path for it; any missing piece gives false without touching the file system.
		return cacheService != null && path != null && path.length() > 0
						&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Marks the position as current, hands the playlist to the service, disables auto play and
	 * sends the play action with the track index. If the service is not yet bound it also binds,
	 * and the connection handles the rest; otherwise the now-playing display is refreshed right
	 * away. Nothing happens while the service is null or the adapter has no item at that position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = (AudioItem)getListAdapter().getItem(position);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
				startService(intent);
				// updateNowPlaying rewrites the title only when titleView is null, so clearing it
				// makes the next refresh show the new track's text; setTrackTitle looks the view
				// up again.
				titleView = null;

				if (!serviceBound)
				{
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateNowPlaying();
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping its current
	// track where possible.
	void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();

					// Example: the service index is 3 but item 3 is not the item being played, so
					// the playing item is searched in the new playlist; if it sits at 5, index 5
					// becomes current there, and a result of -1 leaves the new playlist's index as
					// it was.
					if (trackIndex == -1
									|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
													audioService.getCurrentItem()))
					{
						// Find the current track in the new playlist.
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							trackIndex = newPlaylist.indexOf(currentTrack);

							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
						}
						else
							trackIndex = -1;
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// Copies the service's playback state so the new playlist shows the same playing,
				// paused or stopped state in the list.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			// Also reached when the service had no playlist, so a first playlist is handed over
			// without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Cached views; titleView is cleared in playTrack and onStop so the next lookup finds the
	 * current layout's view.
	 */
	private TextView titleView;
	private ImageView artView;

	private ImageButton play, pause, stop;

	/**
	 * Stores the text in statusText before touching the view, so saved state and the receivers'
	 * comparisons against the no_track string see the latest title even if the view is missing.
	 */
	void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Looks up the elapsed-time view lazily and caches it; the receivers rely on this for both
	 * time updates and blinking.
	 */
	void setTimeText(String time)
	{
		if (elapsedView == null)
			elapsedView = (TextView)findViewById(R.id.time_current);

		if (elapsedView != null)
			elapsedView.setText(time);
	}

	/**
	 * Maps the three RingtoneManager sound types to their labels; any other value throws
	 * IllegalArgumentException, so callers pass only those three constants.
	 */
	private String getTypeLabel(int type)
	{
		String label;

		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Builds an empty playlist spec (fixed id, automatic expansion, current shuffle mode, repeat
	 * off, this class as owner) and asks the manager to expand it from the four track resource
	 * arrays and save it afterwards. Refresh progress is shown until the receiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder gives null, a toast is shown
	 * and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.action.EXPAND", null,
						this, Radio56352_PlaylistManager.class);

		// Create a spec for the new playlist.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// The same id string is used by onCreate when it builds the playlist directly from
		// resources.
		String path = "Radio56352/radio_playlist_337041_283381_56352";
		Playlist p = builder.setId(path).setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();

		if (p != null)
		{
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", p);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio56352_track_files);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio56352_track_titles);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio56352_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio56352_track_types);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView list = getListView();
			updateListAdapter(list);
		}
	}

	/**
	 * Returns the local playlist's mode, otherwise the service's mode, otherwise SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;

		if (mode == null)
		{
			// Fall back to the playlist's or the service's mode.
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Records the first visible position and its child's top offset in the activity's private
	 * preferences, plus the playback state and current index when a playlist exists;
	 * updateListAdapter reads the first two back.
	 */
	private void saveListPosition()
	{
		ListView list = getListView();

		int index = list.getFirstVisiblePosition();

		// Save the scroll position.
		View view = list.getChildAt(0);
		// The top is negative when the first row is partly scrolled off; for example row 12
		// shifted 30 pixels up stores listIndex 12 and listTop -30, and setSelectionFromTop(12,
		// -30) restores the same view. An empty list stores 0.
		int pixel = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", pixel);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist()
	{
		// The audio receiver ignores every broadcast while this is false, so the controls react
		// only to the service playing this activity's playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Gets a share intent for the currently playing track.
	private Intent createShareIntent()
	{
		// Prefers the service's now-playing text plus the current item's shareable URI; without a
		// current track it describes the playlist's current item; if both give nothing it falls
		// back to a generic line built from the activity title. The result is an ACTION_SEND
		// plain-text intent.
		String extraText = "";

		// If something is playing.
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingText();

			// The no_track placeholder is skipped here, so it is not shared as if it were a track
			// title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				extraText = getString(R.string.listening_to, title);

			AudioItem info = audioService.getCurrentItem();

			if (info != null && info.hasShareableUri())
			{
				if (extraText.length() > 0)
					extraText = extraText + " ";

				extraText = extraText + info.getUri();
			}
		}
		// Use the currently selected track.
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem track = playlist.getCurrentItem();
			extraText = getTrackDescription(track);
		}

		// If we couldn't find a track name, just use a generic title.
		if (extraText.length() == 0)
		{
			String title = ActionBarHelper.getActivityTitle(this, themeId);
			extraText = getString(R.string.listening_to, title);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, extraText);
		return intent;
	}

	private void showRefreshProgress()
	{
		// When the menu item exists the progress view goes on at once and the pending flag is
		// cleared; otherwise the flag is set so onCreateOptionsMenu shows progress once the item
		// exists.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	final void hideRefreshProgress()
	{
		// Clears both the visible progress and the pending flag, so a request made before the menu
		// existed is dropped too.
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshInProgress = false;
	}

	final void updateNowPlaying()
	{
		// Does nothing unless the service is bound and playing this activity's playlist.
		if (audioService != null && isPlayingPlaylist())
		{
			boolean hasTrack = audioService.hasCurrentTrack();

			if (hasTrack)
			{
				// Make sure there's an indication of what we're playing.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00 rather than formatted.
				if (pos != -1)
				{
					String time = TimeFormatter.format(pos);
					setTimeText(time);
				}
				else
					setTimeText("0:00");

				// Start periodic UI update.
				if (audioService.isPlaying() && elapsedView != null)
					elapsedView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			// The play button should be hidden if something is playing.
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	Runnable progressUpdater = new Radio56352ProgressUpdater(this);

	/**
	 * Sends the current playlist to the manager to write under the saved file name; the resulting
	 * PLAYLIST_SAVED broadcast needs no handling in the receiver.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.action.SAVE", null,
						this, Radio56352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Play hands this playlist to the service and sends the play action for the current index,
		// or 0 without a playlist. Pause and stop send their service actions. Previous and next go
		// through the service only when it is playing this playlist; otherwise they move the local
		// current index and redraw the list without starting playback.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// If the playlist mode is sequential, set it to shuffle.
				// Otherwise set it to sequential.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// If repeat is off, repeat the current track.
				// If we're repeating the current track, repeat all tracks.
				// If we're repeating all tracks, repeat is off.
				switch (PodcastPreferences.getRepeatMode(this))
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The item id carries the list position because onCreateContextMenu adds every item with
		// info.position as its id, and the group id picks the action; listOffset is added to reach
		// the playlist index. Only groups 1 to 4 and 6 are added by onCreateContextMenu here.
		int position = item.getItemId();

		if (position != -1)
		{
			int groupId = item.getGroupId();
			position += listOffset;
			AudioItem audioItem = null;

			switch (groupId)
			{
			// Set the selected track as the phone's ringtone.
			case 1:
				// The switch is checked again here, so a disabled action does nothing even if an
				// item with that group arrives.
				if (ringtoneEnabled)
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			// Set the selected track as the phone's notification sound.
			case 2:
				if (notificationEnabled)
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			// Set the selected track as the phone's alarm sound.
			case 3:
				if (alarmEnabled)
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
				break;
			// Share the selected item.
			case 4:
				if (shareEnabled)
				{
					// Get the context menu's item.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);

						if (audio != null)
						{
							String extraText = getTrackDescription(audio);

							if (extraText.length() == 0)
							{
								// Use a generic title.
								String name = ActionBarHelper.getActivityTitle(this, themeId);
								extraText = getString(R.string.listening_to, name);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			// Show the track info dialog.
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.getType().isLiveStream();

						trackInfoItem = audioItem;
						// Showing this dialog triggers onPrepareDialog, which starts the info task
						// for trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO_CANCELLABLE);
					}
				}

				break;
			// Download the track and play it.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					// Only downloadable, non-live items are fetched; with a bound cache service it
					// is called directly with auto play requested, otherwise AudioCacheService is
					// started with the URI and AUTOPLAY true. The next group does the same without
					// auto play.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
					{
						if (cacheService != null)
							cacheService.startDownload(audioItem.getUri(), false, true);
						else
						{
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
											null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Download the track without playing it.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
					{
						if (cacheService != null)
							cacheService.startDownload(audioItem.getUri(), false, false);
						else
						{
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
											null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; there is no intent fallback for it.
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.getUri());
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// If the selected track is currently playing, pause it.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// If the selected track is currently playing, stop it.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Resets the track's saved progress to 0 in the cache. For the track the service
				// is on, playback is also rewound first; without a cache service and for another
				// track nothing changes and the list is not redrawn.
				if (audioService != null && playlist != null)
				{
					boolean changed;

					// If the selected track is the current one, release the
					// player first.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.rewind();

						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(position), 0);

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					else
						changed = false;

					if (changed)
					{
						// Tell the adapter to refresh.
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete the track's cached file.
			case 19:
				// Deletes the track's cached file through the bound service, or by starting
				// AudioCacheService with a DELETE action when not bound.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteFromCache(audioItem.getUri());
						else
						{
							Intent intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
											null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			// Every recognised group reports the item as handled, even when its guard skipped the
			// action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the radio control bar into the stub, wires the play, pause and stop buttons,
		// applies the theme, restores saved state and then chooses how the playlist is obtained:
		// from the manager when it is expandable and not already loading, built directly from
		// resources otherwise, or left to the manager's pending broadcast when it is busy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the radio control bar.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
			// stub's id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (play == null)
			play = (ImageButton)findViewById(R.id.play);

		if (play != null)
			play.setOnClickListener(this);

		if (pause == null)
			pause = (ImageButton)findViewById(R.id.pause);

		if (pause != null)
			pause.setOnClickListener(this);

		if (stop == null)
			stop = (ImageButton)findViewById(R.id.stop);

		if (stop != null)
			stop.setOnClickListener(this);

		if (themeId == -1)
			themeId = ActionBarHelper.getThemeStyle(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Do not show app's Home button as up since it's at the top level
			// already.
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		// Tint the frosting view, if it exists.
		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null)
			frostView.setBackgroundColor(0x7F333333);

		boolean isGettingTrackInfo = false;

		// Restore the previous state.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// A saved item means a track info fetch was under way when the activity was recreated.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				isGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Keep the refresh menu item progressing.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the manager is not loading the playlist.
		if (!Radio56352_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56352_track_types,
							R.array.Radio56352_track_files);

			// If the playlist can be expanded, do so.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the previous version if it exists.
				long maxAge = (showingTrackInfo || isGettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
			// The playlist does not need to be expanded.
			else
			{
				// Create a new playlist based on the current spec.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A non-expandable playlist is built entirely from the four resource arrays and
				// shown at once, without the playlist manager.
				playlist = builder.setId("Radio56352/radio_playlist_337041_283381_56352")
								.addTracks(this, R.array.Radio56352_track_files,
										R.array.Radio56352_track_titles,
										R.array.Radio56352_track_descriptions,
										R.array.Radio56352_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlaylistMode(getPlaylistMode())
								.setRepeatMode(RepeatMode.OFF)
								.setOwner(getClass().getName())
								.build();
				updateListAdapter(list);
			}
		}
		// The manager is loading or expanding it.
		else
		{
			// Only a fresh start recomputes expandability here; a recreated activity keeps the
			// flags restored from saved state while the manager finishes.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio56352_track_types,
								R.array.Radio56352_track_files);

			// Progress is shown only for an expansion in progress, not for a plain load.
			if (Radio56352_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Entries are added only for a valid playlist index; each uses the unshifted list position
		// as its item id, and onContextItemSelected adds listOffset back when handling it.
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// The track info entry is offered only when the playlist returned an item for the
				// position.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is built once per id and reused; its content is filled in onPrepareDialog,
		// and the progress dialog's cancel listener stops the pending info load.
		Dialog dialog;

		switch (id)
		{
		// Show the About dialog.
		case DIALOG_ABOUT:
		{
			dialog = DialogFactory.create(this);
		}
			break;
		// Show the track info dialog.
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views later.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
							.setOnCancelListener(new CancelPlaybackListener(this))
							.create();
		}
			break;
		// Show a dialog explaining that we're retrieving track info.
		case DIALOG_GETTING_TRACK_INFO_CANCELLABLE:
		{
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);

			progressDlg.setOnCancelListener(new CancelLoadListener(this));

			dialog = progressDlg;
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		// The radio menu is inflated before the default menu, and the share and refresh items are
		// either wired up or removed depending on the flags.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareProviderEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		}
		else
			menu.removeItem(R.id.share);

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a progress request that arrived before this menu item existed.
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the running info task and drops references to the service and the art view;
		// unbinding the service and unregistering receivers happen in onStop.
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;
		// Cancel any running track info task.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		// Disconnect members from UI to avoid memory leaks.
		audioService = null;

		if (artView != null)
		{
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A negative playlist index is ignored; otherwise the row's track starts through
		// playTrack.
		int index = position + listOffset;

		// If the index makes sense, select the playlist and play selected
		// item.
		if (index >= 0)
			playTrack(index);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not marked handled go to ActionBarHelper and then to the superclass; the shuffle
		// cases leave handled false, so those are still consulted after the mode changes.
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		case R.id.refresh:
			// Save the scroll position, then update the list.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Turn repeat functionality off.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// Turn repeat functionality on, set to repeat current track.
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Turn repeat functionality on, set to repeat full playlist.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
		{
			if (playlist != null)
			{
				AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
			handled = true;
			break;
		}

		// If we didn't handle the item, give ActionBarHelper a try which
		// will handle the up action for us.
		if (!handled)
			handled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause so updateListAdapter can restore it later.
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		saveListPosition();
		configurationRetained = false;
	}

	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and read back in
	 * onCreate; onPrepareDialog posts a ScrollToPositionRunnable with the scroller once the
	 * description is shown.
	 */
	int trackInfoScrollY;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, fills the title (with a fallback text) and shows each artist,
		// album, year, shoutcast and description section, with its heading and line, only when its
		// value is non-empty. For the loading dialog, starts the task that fetches info for
		// trackInfoItem and keeps it in infoTask so it can be cancelled.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// If we're showing info instead of getting it.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (t != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						t.setText(trackInfoTitle);
					else
						t.setText(getString(R.string.track_has_no_title));
				}

				View view1 = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (view2 != null)
						view2.setVisibility(View.VISIBLE);

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (view2 != null)
						view2.setVisibility(View.GONE);

					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				view1 = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);

				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (view2 != null)
						view2.setVisibility(View.VISIBLE);

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (view2 != null)
						view2.setVisibility(View.GONE);

					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				view1 = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (view2 != null)
						view2.setVisibility(View.VISIBLE);

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (view2 != null)
						view2.setVisibility(View.GONE);

					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (view2 != null)
						view2.setVisibility(View.VISIBLE);

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (view2 != null)
						view2.setVisibility(View.GONE);

					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				view1 = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{

					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (view2 != null)
						view2.setVisibility(View.VISIBLE);

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// Posting defers the scroll until after the newly shown text has been laid
						// out.
						if (scroller != null)
							scroller.post(new ScrollToPositionRunnable(this, scroller));
					}
				}
				else
				{

					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (view2 != null)
						view2.setVisibility(View.GONE);

					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		// Build the TrackInfoTask then show the get info dialog.
		else if (id == DIALOG_GETTING_TRACK_INFO_CANCELLABLE)
		{
			AudioItem item = trackInfoItem;

			// If we have a current item.
			if (item != null)
			{
				// Live streams are read from their URI by DownloadTask2; local tracks use
				// AssetLoadTask for bundled assets and FileTask for files.
				if (item.getType().isLiveStream())
				{
					trackInfoItem = item;
					Radio56352StreamInfoListener listener = new Radio56352StreamInfoListener(this, item);
					DownloadTask2 task = new DownloadTask2(listener);
					infoTask = task;
					task.execute(item.getUri());
				}
				// If the file is local.
				else
				{
					trackInfoItem = item;
					TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

					boolean inAssetsFolder = item.isAsset();

					// If the file is in the assets folder.
					if (inAssetsFolder)
					{
						// Save a reference to the task while it runs so we can
						// cancel later if we want.
						AssetLoadTask task = new AssetLoadTask(listener);
						infoTask = task;

						try
						{
							String fromPath = item.getUri();

							// Get the audio folder.
							String folderName = playlist != null ? playlist.getFolder() : null;
							String filePath = fromPath;

							// The asset path is the playlist folder joined to the item URI, for
							// example folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
							// empty folder leaves the URI unchanged.
							if (folderName != null && !"".equals(folderName))
								filePath = folderName + "/" + filePath;

							AssetManager assets = getAssets();
							AssetFileDescriptor desc = assets.openFd(filePath);
							task.execute(desc);
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the task and item are cleared and a
							// PlayTrackRunnable for the item is posted instead.
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new PlayTrackRunnable(this, item));
						}
					}
					else
					{
						// Save a reference to the task while it runs so we can
						// cancel later if we want.
						FileTask task = new FileTask(listener);
						infoTask = task;

						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item to describe, a TrackInfoErrorRunnable is posted.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: an EXPANDED status expands it
		// again, a SAVED status loads the file with a one-day age limit, and other statuses change
		// nothing.
		if (playlistExpandable)
		{
			ActivityTracker.restartSession();

			PlaylistStatus status = Radio56352_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			// If the playlist is saved and available.
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restore list view scroll position.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restore list view scroll position.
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
		// Set when the system retains state for a configuration change; onPause clears it.
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here are the ones onCreate and onRestoreInstanceState read back;
		// StartProgressWhenActionReady carries refreshInProgress.
		super.onSaveInstanceState(outState);
		// Save list view scroll position.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Keep scrolled to the same position if we're showing track info.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh menu item progressing.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds to the audio service with the START action and BIND_AUTO_CREATE, registers the
		// three receivers, then refreshes the now-playing display, which does nothing until the
		// service connection has set audioService.
		super.onStart();

		ActivityTracker.onStart(this);

		// Apply the theme to the action bar.
		ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Start the service and bind to it. This keeps the service alive while
		// the UI is active.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for changes in audio player service state.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new Radio56352$AudioServiceReceiver(this);

			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// Register for notification when a track has been set as a ringtone.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Radio56352$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Register for notification of changes in the playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
							"com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Radio56352$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Update now playing info.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving it, cancels any expand
		// task, unbinds the service, unregisters all three receivers, drops cached views and
		// clears refresh progress.
		super.onStop();

		// Save an expandable playlist unless the manager is saving it.
		if (playlistExpandable && !Radio56352_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel the expand task if we created one.
		if (expandTask != null)
		{
			expandTask.cancel(true);
			expandTask = null;
		}

		// Release the service so it can stop if it's not playing.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			// Receivers are removed here so no broadcast updates this activity's views while it is
			// stopped.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Help memory collection.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}
}
