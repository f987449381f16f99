/*
 * A list activity for a radio playlist built from resource arrays. Playback runs in a bound
 * AudioService: clicks and menu items send it intents, and its state broadcasts return through
 * Radio56363$AudioServiceReceiver. That receiver updates the views through the static helpers. An
 * expandable playlist is not built here but loaded or expanded by Radio56363_PlaylistManager,
 * whose results arrive through Radio56363$PlaylistManagerReceiver and replace the playlist field.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Context menu actions cover ringtones, sharing, cache downloads and a track info dialog
 * filled by background tasks.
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

public class Radio56363 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Stays null until the service connection sets it, and onDestroy clears it; callers check it
	 * for null or go through isPlaylistPlaying, which does.
	 */
	AudioService audioService;
	/**
	 * Set whenever bindService is called and cleared in onStop, so onStart does not bind a second
	 * time while a bind is still pending.
	 */
	private boolean bindRequested = false;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canSetRingtone = false;
	private boolean canShare = true;
	private Parcelable listState;
	private View trackInfoView;
	AudioCacheService audioCacheService;
	boolean cacheServiceConnected;
	/**
	 * Added to adapter positions to get playlist indexes in clicks and context menus; this class
	 * never assigns it, so it stays 0.
	 */
	private int listOffset;
	private Radio56363$PlaylistManagerReceiver playlistManagerReceiver;
	TrackInfoTask pendingTask;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	Playlist playlist;
	private CacheSyncTask5 playlistLoader;
	/**
	 * Decides whether the playlist comes from the manager service; it also controls the save in
	 * onStop and the reload in onRestart, and is kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	private Toast toast = null;
	boolean serviceConnected = false;
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	private ServiceConnection audioConnection = new RadioServiceConnection(this);
	boolean pendingReload = false;
	/**
	 * Vertical scroll of the description in the track info dialog, saved while the dialog shows
	 * and restored by ScrollToRunnable2.
	 */
	int trackInfoScrollY;
	TrackInfoLoader infoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Whether the track info dialog is up. onPrepareDialog fills it only when this is set, and
	 * onCreate then asks for a fresh playlist load (max age 0).
	 */
	boolean showingTrackInfo;
	
	/**
	 * Item whose details the track info dialog shows or is fetching. It is kept in the saved state
	 * so a recreated activity shows the dialog again.
	 */
	AudioItem trackInfoItem;
	private MenuItem refreshMenuItem;
	/**
	 * A progress request made before the refresh menu item existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean refreshPending;
	
	TextView timeCurrentView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Started by pauseTimeDisplay and stopped by resumeTimeDisplay.
	 */
	ProgressController seekUpdater = new ProgressController(new VisibilityToggler(this));
	/**
	 * Posted one second after refreshPlaybackUi finds the service playing.
	 */
	Runnable timeUpdater = new ProgressUpdater3(this);
	/**
	 * -1 means the theme has not been read yet; onCreate fills it once and later calls reuse it.
	 */
	int themeIndex = -1;
	private Radio56363$AudioServiceReceiver audioServiceReceiver;
	private boolean showShareAction = false;
	
	/**
	 * Builds the share text for one item, wrapped in R.string.listening_to. For title "Song",
	 * artist "A", no album and year "1999", the text is "Song (A, 1999)". An item without a title
	 * falls back to its URI, and a null item gives an empty text.
	 */
	private String describeItem(AudioItem audioItem) {
		String nowPlaying = "";
		boolean haveArtist = false, haveAlbum = false, haveYear = false;
		
		String artist = null, album = null, title = null, year = null;
		
		if (audioItem != null) {
			title = audioItem.getTitle();
			
			if (title != null && title.length() > 0) {
				artist = audioItem.getArtist();
				album = audioItem.getAlbum();
				year = audioItem.getYear();
				
				haveArtist = artist != null && artist.length() > 0;
				haveAlbum = album != null && album.length() > 0;
				haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying = title + " (";
					
					if (haveArtist) {
						nowPlaying += artist;
	
						if (haveAlbum)
							nowPlaying += ", " + album;
	
						if (haveYear)
							nowPlaying += ", " + year;
					} else if (haveAlbum) {
						nowPlaying += album;
	
						if (haveYear)
							nowPlaying += ", " + year;
					} else if (haveYear)
						nowPlaying += year;
	
					nowPlaying += ")";
				} else
					nowPlaying = title;
				
				// The URI is appended only for items that report a shareable URI; a title-less
				// item uses its URI as the whole text with no such check.
				if (audioItem.hasShareableUri())
					nowPlaying += " " + audioItem.getUri();
			} else {
				title = audioItem.getUri();
				
				if (title != null && title.length() > 0)
					nowPlaying = audioItem.getUri();
			}
		}
		
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Starts SetRingtoneService only after several checks pass in order: external storage is
	 * mounted, the index is valid, the item is not a live stream, and a ringtone is not being set
	 * on a device without telephony. Each failed check shows its own toast instead. The service's
	 * result comes back as a broadcast to Radio56363$SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType) {
		boolean fileError = false;
		String state = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeLabel(soundType)), Toast.LENGTH_LONG)
					.show();
			fileError = true;
		}
		
		if (!fileError) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// Counts as cellular unless a TelephonyManager exists and reports
						// PHONE_TYPE_NONE. On such a device, TYPE_RINGTONE is refused, while
						// TYPE_ALARM and TYPE_NOTIFICATION still pass.
						boolean isCellular = !(manager != null
								&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						boolean ok = isCellular || soundType
								!= RingtoneManager.TYPE_RINGTONE;
						
						if (!ok) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The folder goes along with the item, presumably so the service can
							// locate the item's file.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM",
									item);
							
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							
							intent.putExtra(
									"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							
							startService(intent);
						}
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
	 * onCreate and onRestart pass one day (24*60*60*1000 = 86,400,000) and onCreate passes 0 while
	 * track info is involved. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.LOAD",
				null, this, Radio56363_PlaylistManager.class);
		
		intent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
				"Radio56363_playlist.json");
		
		intent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, so a replaced
	 * playlist keeps the same adapter.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						com.mivorio.dev283381.app337041.R.layout.audio_list_row_radio56363));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Scroll position saved by saveListPosition is restored after every bind, including
			// rebinds after a reload or expansion.
			SharedPreferences prefs = getPreferences(0);
			
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int from_top = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, from_top);
			}
		}
	}
	
	/**
	 * The mode goes to both the activity's playlist and the service's playlist, which may be
	 * different objects. It is then stored under PLAYLIST_MODE; currentPlaylistMode reads it back
	 * from the playlist objects, not from preferences.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		
		Playlist pl = audioService != null
				? audioService.getPlaylist()
						: null;
		
		if (pl != null)
			pl.setPlaylistMode(mode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * Like setPlaylistMode, but for repeat mode: it goes to the service and the playlist and is
	 * stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.setRepeatMode(mode);
		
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
		
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is created lazily and reused, so a new message replaces the text of the
			// one shown instead of queueing another.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of another playlist leaves the play button visible.
		boolean showPauseButton = isPlaying && isPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev283381.app337041.R.id.play);
		
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev283381.app337041.R.id.pause);
		
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks the chosen index as current and hands the playlist to the service. It then sends the
	 * play action with TRACK_INDEX and binds first when no connection exists yet.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next refreshPlaybackUi set the title from
			// the service again, since it only sets the title when this view is null.
			trackTitleView = null;
			
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}
	
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)
				findViewById(com.mivorio.dev283381.app337041.R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeLabel(int soundType) {
		String label;
		
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return label;
	}
	
	private TextView trackTitleView;
	/**
	 * Mirror of the last title shown. It is saved in the instance state, and the receivers compare
	 * it with the no_track text.
	 */
	String statusText;
	
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null)			
			trackTitleView = (TextView)
					findViewById(com.mivorio.dev283381.app337041.R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Sends the manager an empty playlist with this activity's id and modes, plus the resource
	 * array ids for files, titles, descriptions and types to fill it from. SAVE_AFTER_EXPANDING
	 * makes the manager write the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or
	 * an ERROR with ERROR_EXPANDING, both of which hide the progress started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.EXPAND",
				null, this, Radio56363_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist pl = builder
				.setId("Radio56363/radio_playlist_337041_283381_56363")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (pl != null) {
			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", pl);

			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56363_track_files);

			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56363_track_titles);

			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56363_track_descriptions);

			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56363_track_types);

			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
					"Radio56363_playlist.json");
			
			intent.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			
			startService(intent);
			showRefreshProgress();
		} else {
			// When no playlist can be built, the list is bound to whatever playlist is already
			// held, so the screen is not left without an adapter.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * Checks the sources in order: the activity's playlist, then the service's mode, then
	 * SEQUENTIAL. In onCreate the playlist is still null, so a fresh build takes the service's
	 * mode or SEQUENTIAL.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode mode = null;
		
		if (mode == null) {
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
	 * Stores the first visible row and its pixel offset, which bindListAdapter feeds to
	 * setSelectionFromTop. With row 5 scrolled 12px above the top, it saves index 5 and top -12.
	 * The playlist's state and current track are stored as well.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(0);
		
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
	 * True only when both exist and the service's playlist is the same playlist; this gates most
	 * receiver work and service-side prev/next.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Picks the share text in order. First is the service's now-playing text, unless it is the
	 * no_track string, plus the current item's shareable URI. Then comes the playlist's current
	 * item through describeItem, and last the activity title. With text "Song" and a shareable URI
	 * u, the text is listening_to("Song") followed by " " and u.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String currentTrack = audioService.getNowPlayingText();
			
			if (currentTrack != null && currentTrack.length() > 0
					&& !currentTrack.equals(getString(R.string.no_track)))
				nowPlaying += getString(R.string.listening_to, currentTrack);
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.hasShareableUri()) {
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				
				nowPlaying += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = describeItem(playlist.getCurrentItem());
		}
			
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, themeIndex));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Until the options menu has created the refresh item, the request is only remembered in
	 * progressPending.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					com.mivorio.dev283381.app337041.R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * Does nothing unless the service plays this playlist. The title is set only while
	 * trackTitleView is null, that is, on the first call or after playTrack or onStop cleared it.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int currentPosition = audioService.getPosition();
				
				// A position of -1 is shown as 0:00.
				if (currentPosition != -1) {
					String t = TimeFormatter.format(currentPosition);
					
					setTimeText(t);
				} else
					setTimeText("0:00");
				
				// Schedules timeUpdater one second out, only while the service is playing and the
				// time view has been found.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(timeUpdater, 1000);
			} else
				setTimeText("0:00");
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The file name must match the one loadPlaylist and expandPlaylist use, or a later load will
	 * not find this save.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.action.SAVE",
				null, this, Radio56363_PlaylistManager.class);
		
		intent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME",
				"Radio56363_playlist.json");
		intent.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST",
				playlist);
		startService(intent);
	}
	
	// Helpers used by the broadcast receivers and the task callbacks.
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	static void refreshList(Radio56363 radio, ListView listView) {
		radio.bindListAdapter(listView);
	}
	
	/**
	 * Returns a constant with no side effect; the receivers call it and discard the result.
	 */
	static boolean showsSeekBar() {
		return false;
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * path exists.
	 */
	static boolean isCached(Radio56363 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands newPlaylist to the service and, where it can, keeps the service's current track
	 * selected in it. The receiver calls this after assigning activity.playlist, so radio.playlist
	 * is already newPlaylist here.
	 */
	static void syncServicePlaylist(Radio56363 radio, Playlist newPlaylist) {
		if (radio.audioService != null && newPlaylist != null) {
			Playlist pl = radio.audioService.getPlaylist();
			
			if (pl != null) {
				if (!pl.matches(radio.playlist)) {
					// Only carry the current track over when the service holds the same playlist.
					if (!pl.isSamePlaylist(newPlaylist))
						return;
					
					// The service playlist's index is reused as is when it still points at the
					// service's current item. Otherwise the item is looked up in newPlaylist,
					// first by item and then by URI. If the service's index is -1 and its current
					// item's URI sits at position 2 of newPlaylist, index becomes 2.
					int index = pl.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(pl.getItem(index),
							radio.audioService.getCurrentItem())) {
						AudioItem item = radio.audioService.getCurrentItem();
						
						if (item != null) {
							index = newPlaylist.indexOf(item);
							
							if (index == -1)
								index = newPlaylist.indexOfUri(item.getUri());
						} else
							index = -1;
					}
					
					// An index of -1 or one out of range leaves newPlaylist's current index
					// untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The service's playback state is copied whenever the service already had a
				// playlist, even when no index was carried over.
				newPlaylist.setPlaybackState(radio.audioService.getState());
			}
			
			radio.audioService.setPlaylist(newPlaylist);
			radio.audioService.refresh();
		}
	}
	
	static void showPlayingState(Radio56363 radio, boolean isPlaying) {
		radio.updatePlayPauseButtons(isPlaying);
	}
	
	static boolean showsElapsedTime() {
		return true;
	}
	
	static boolean showsNowPlayingText() {
		return true;
	}
	
	static AudioItem clearTrackInfoItem(Radio56363 radio) {
		radio.trackInfoItem = null;
		return null;
	}
	
	static boolean usesAudioCache() {
		return false;
	}
	
	static int resetTrackInfoScrollY(Radio56363 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}
	
	static TrackInfoTask clearPendingTask(Radio56363 radio) {
		radio.pendingTask = null;
		return null;
	}
	
	static void updateTrackTitle(Radio56363 radio, String title) {
		radio.setTrackTitle(title);
	}
	
	static void updateTimeText(Radio56363 radio, String text) {
		radio.setTimeText(text);
	}
	
	/**
	 * Does nothing until the time view has been found, because both the stop and the visibility
	 * change need it.
	 */
	static void resumeTimeDisplay(Radio56363 radio) {
		if (radio.seekUpdater != null && radio.timeCurrentView != null) {
			radio.seekUpdater.stop();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The only place the seek bar view is looked up; after onStop clears it, other code sees null
	 * until this runs again.
	 */
	static void resetProgress(Radio56363 radio) {
		if (radio.seekBar == null)
			radio.seekBar = (SeekBar) radio.findViewById(com.mivorio.dev283381.app337041.R.id.seekbar);
		
		if (radio.seekBar != null)
			radio.seekBar.setProgress(0);
		
		radio.setTimeText("0:00");
	}
	
	static void pauseTimeDisplay(Radio56363 radio) {
		if (radio.seekUpdater != null)
			radio.seekUpdater.start();
	}
	
	static TrackInfoLoader clearInfoTask(Radio56363 radio) {
		radio.infoTask = null;
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the framework finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			// Play always hands this activity's playlist to the service first, taking over from
			// any other playlist, and starts its current index (0 without a playlist).
			if (id == com.mivorio.dev283381.app337041.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					// Player type 3 is the same value onStart sends when binding.
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					
					startService(intent);
				}
			} else if (id == com.mivorio.dev283381.app337041.R.id.pause) {
				// Pause and stop only send intents; the buttons and time display change when the
				// resulting STATE_CHANGED broadcast arrives.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					
					startService(intent);
				}
			} else if (id == com.mivorio.dev283381.app337041.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
	
					startService(intent);
				}
			} else if (id == com.mivorio.dev283381.app337041.R.id.prev) {
				// While the service plays this playlist, the service steps; otherwise only the
				// local playlist's index moves, and the list redraws to show it.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == com.mivorio.dev283381.app337041.R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					
					BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == com.mivorio.dev283381.app337041.R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			} else if (id == com.mivorio.dev283381.app337041.R.id.indicator_repeat_box) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
				// stored repeat mode rather than the playlist's.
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean processed = false;
		// The item id holds the adapter position given by onCreateContextMenu, and the group id
		// holds the action; an id of -1 goes straight to the superclass.
		int position = menuItem.getItemId();
		
		if (position != -1) {
			position += listOffset;
			processed = true;
			
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 are gated by the same can* flags that decide whether
				// onCreateContextMenu adds these entries.
				case 1: 
					if (canSetRingtone)
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					if (canSetNotification)
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					if (canSetAlarm)
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				case 4:
					// The share text comes from describeItem for the chosen row, falling back to
					// the activity title when that is empty.
					if (canShare) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(position);

							if (item != null) {
								String songInfo = describeItem(item);

								if (songInfo.length() == 0)
									songInfo = getString(R.string.listening_to,
											ActionBarHelper.getActivityTitle(this, themeIndex));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, songInfo);
							} else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					
					break;
				// Remembers the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the background lookup.
				case 6:
					AudioItem item = playlist != null ? playlist.getItem(position) : null;
	
					if (item != null) {
						item.getType().isLiveStream();
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					
					break;
				case 14:
					playTrack(position);
					break;
				case 15:
					playTrack(position);
					break;
				// A live stream or an item that is not downloadable is skipped. The bound cache
				// service is called directly when present; otherwise the DOWNLOAD intent starts
				// the service. Case 11 passes true both as startDownload's third argument and as
				// the AUTOPLAY extra, and case 12 passes false in both places.
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						
						if (playlistItem != null && playlistItem.isDownloadable()
								&& !playlistItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										playlistItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
		
								intent.putExtra(
										"com.mivorio.dev283381.app337041.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
					
					break;
				case 12:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						
						if (playlistItem != null && playlistItem.isDownloadable()
								&& !playlistItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										playlistItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
		
								intent.putExtra(
										"com.mivorio.dev283381.app337041.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"com.mivorio.dev283381.app337041.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					
					break;
				// Pause (16) and stop (17) apply only when the row is the current track of the
				// playlist the service is playing; other rows do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
				// For the service's current track, it rewinds and clears saved progress when the
				// cache is bound. For any other row, saved progress is cleared only when the cache
				// service is bound.
				case 18:
					if (audioService != null && playlist != null) {
						boolean ok = false;
						
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							// For the current track, the service rewinds it before its saved
							// progress is cleared.
							audioService.rewind();
							
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(position),
										0);
							
							ok = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							ok = true;
						}
						
						// The list is redrawn only when a saved progress was actually cleared.
						if (ok) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				// Deleting falls back to the DELETE intent when the cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						
						if (playlistItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(playlistItem.getUri());
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev283381.app337041.AudioCache.action.DELETE",
										null, this, AudioCacheService.class);
								
								intent.putExtra(
										"com.mivorio.dev283381.app337041.extra.FROM_URI",
										playlistItem.getUri());
								startService(intent);
							}
						}
					}
					
					break;
				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem playlistItem = playlist.getItem(position);
						
						if (playlistItem != null)
							audioCacheService.cancelDownload(playlistItem.getUri());
					}
					
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		
		// Every handled group sets processed, so the superclass is consulted here only for an id
		// of -1.
		return processed ? true : super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.mivorio.dev283381.app337041.R.layout.audio_list);

		// The controls layout is loaded into the stub at runtime. The stub is hidden when
		// inflation yields no view.
		ViewStub controls = (ViewStub) findViewById(com.mivorio.dev283381.app337041.R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(com.mivorio.dev283381.app337041.R.layout.radio_controls);
			// View.NO_ID, so the inflated controls keep the ids from their own layout, which the
			// findViewById calls below rely on.
			controls.setInflatedId(-1);
			
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE); 
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev283381.app337041.R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev283381.app337041.R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(com.mivorio.dev283381.app337041.R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		if (themeIndex == -1)
			themeIndex = ActionBarHelper.getThemeStyle(this);
		
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View frostingView = findViewById(com.mivorio.dev283381.app337041.R.id.background_frosting);
		
		// ARGB with alpha 0x7F, a roughly half-transparent dark grey over the background.
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7F333333);

		// Restoring state
		boolean showTrackInfoDialog = false;
		
		// These literal keys must match the constants used by onSaveInstanceState; a missing
		// TrackInfoScrollY key gives 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A saved item means a track info lookup was under way, so a fresh playlist load is
			// requested (max age 0).
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null)
				showTrackInfoDialog = true;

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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the manager is not already loading, an expandable playlist is loaded from the saved
		// file. Otherwise the playlist is built directly from the four resource arrays and bound
		// right away.
		if (!Radio56363_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev283381.app337041.R.array.Radio56363_track_types,
					com.mivorio.dev283381.app337041.R.array.Radio56363_track_files);

			if (playlistExpandable) {
				refreshPending = true;
				
				// One day (86,400,000 ms) normally. 0 when the track info dialog was showing or
				// being fetched.
				long maxAge = !showingTrackInfo && !showTrackInfoDialog
						? 24 * 60 * 60 * 1000 : 0;

				loadPlaylist(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);

				playlist = builder
						.setId("Radio56363/radio_playlist_337041_283381_56363")
								.addTracks(this, R.array.Radio56363_track_files,
										R.array.Radio56363_track_titles,
										R.array.Radio56363_track_descriptions,
										R.array.Radio56363_track_types)
										.setExpandMode(ExpandMode.AUTOMATIC)
										.setPlaylistMode(currentPlaylistMode()).setRepeatMode(RepeatMode.OFF)
										.setOwner(getClass().getName()).build();

				bindListAdapter(listView);
			}
		} else {
			// A load is already running and its result will arrive through the playlist receiver.
			// Expandability is computed only on a fresh start, since otherwise it was restored
			// from the saved state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev283381.app337041.R.array.Radio56363_track_types,
						com.mivorio.dev283381.app337041.R.array.Radio56363_track_files);
				
				refreshPending = playlistExpandable;
			}

			if (Radio56363_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;

		// Menu items carry the raw adapter position as their id, and onContextItemSelected adds
		// listOffset again.
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (canShare) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Bundle keys for onSaveInstanceState, and onCreate reads the same strings as literals, so
	 * renaming one means changing both.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Used to post the outcome of a failed track info start back onto the main thread's queue.
	 */
	private final Handler uiHandler = new Handler();

	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case DIALOG_PROGRESS:
				dlg = DialogFactory.create(this);
				break;
			// Cancelling the progress dialog goes to CancelTaskListener2, which receives this
			// activity.
			case DIALOG_GETTING_TRACK_INFO:
				dlg = new ProgressDialog(this);
				((ProgressDialog) dlg).setMessage(
						getString(R.string.getting_track_info));
				((ProgressDialog) dlg).setIndeterminate(true);
				((ProgressDialog) dlg).setOnCancelListener(
						new CancelTaskListener2(this));
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						com.mivorio.dev283381.app337041.R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DismissClickListener4(this))
						.setOnCancelListener(new DismissCancelListener2(this)).create();
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
		
    	// With the share action, the provider gets a share intent built when the menu is created;
    	// without it, the share item is removed.
    	if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider p = (ShareActionProvider)
						shareItem.getActionProvider();
				
				p.setShareHistoryFileName("share_history.xml");
				p.setShareIntent(buildShareIntent());
			}
    	} else
    		menu.removeItem(R.id.share);
    	
    	inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is captured only when the refresh item is kept, and a progress request
		// remembered earlier is shown now that the item exists.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	private ImageView albumArtView;

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService svc = audioService;
		
		// A running track info task is cancelled so it cannot call back into a destroyed activity;
		// unbinding and unregistering were already done in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The click position is turned into a playlist index the same way as in the context menu.
		int index = position + listOffset;
		
		if (index >= 0)
			playTrack(index);
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding so the rebind after
				// PLAYLIST_EXPANDED can restore it.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			// The shuffle items leave handled false, so the call still falls through to
			// ActionBarHelper and the superclass.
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
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					
					startService(intent);
				}
				
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService svc = audioService;
				}
				
				// The no_current_track toast is shown in every case.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
		}

		// Unhandled items go to ActionBarHelper first, then to the superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, menuItem)
				|| super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// Saved on every pause so a later bindListAdapter can restore the scroll.
		saveListPosition();
		
		configRetained = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each field's heading, divider line and text are shown together when the value is
			// non-empty and hidden together otherwise; a missing title shows the
			// track_has_no_title text instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(com.mivorio.dev283381.app337041.R.id.title_text);
				
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View sclastHeading = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.shoutcast_heading);
				View sclastLine = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.shoutcast_line);
				TextView sclastText = (TextView) trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sclastHeading != null)
						sclastHeading.setVisibility(View.VISIBLE);
					
					if (sclastLine != null)
						sclastLine.setVisibility(View.VISIBLE);
					
					if (sclastText != null) {
						sclastText.setText(trackInfoShoutcast);
						sclastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sclastHeading != null)
						sclastHeading.setVisibility(View.GONE);
					
					if (sclastLine != null)
						sclastLine.setVisibility(View.GONE);
					
					if (sclastText != null)
						sclastText.setVisibility(View.GONE);
				}
				
				View descHeading = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.description_heading);
				View descLine = trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(com.mivorio.dev283381.app337041.R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						
						// The scroll is restored in a posted runnable rather than now, so it runs
						// after the dialog's pending layout.
						ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(
								com.mivorio.dev283381.app337041.R.id.scrollview);

						if (scroll_view != null)
							scroll_view.post(new ScrollToRunnable2(this, scroll_view));
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the loader by item kind. A live stream is read from its URI by
			// DownloadTask2, a bundled asset is opened from the APK, and anything else goes to
			// FileTask. Each task is kept in pendingTask so onDestroy can cancel it.
			AudioItem item = trackInfoItem;
			
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataUpdatedCallback callback =
							new MetadataUpdatedCallback(this, item);

					DownloadTask2 task = new DownloadTask2(callback);
					pendingTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					MetadataLoadedCallback2 callback =
							new MetadataLoadedCallback2(this, item);

					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						pendingTask = task;
						
						try {
							// Assets are looked up under the playlist's folder when it has one:
							// folder "radio" and URI "a.mp3" open "radio/a.mp3".
							String assetName = item.getUri(),
									folderName = playlist != null ? playlist.getFolder() : null;
							
							if (folderName != null && !"".equals(folderName))
								assetName = folderName + "/" + assetName;
							
							AssetFileDescriptor fd = getAssets().openFd(
									assetName);
							
							task.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the task never runs. The pending
							// state is cleared, and ItemLoadedRunnable2 is posted with the item
							// instead of a result.
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							
							if (uiHandler != null)
								uiHandler.post(new ItemLoadedRunnable2(this,
										item));
						}
					} else {
						FileTask task = new FileTask(callback);
						pendingTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to look up, an error toast is posted instead of starting a task.
				if (uiHandler != null)
					uiHandler.post(new LoadErrorToast2(this));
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

		// Only expandable playlists are refreshed. An EXPANDED status starts a new expansion,
		// SAVED loads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			
			PlaylistStatus status = Radio56363_PlaylistManager.readStatus(this);
			boolean loadFromSavedFile = status == PlaylistStatus.EXPANDED;
			
			if (loadFromSavedFile)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, where the list view restores its scroll and the state is dropped so
		// it is applied once.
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

	private boolean configRetained;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the field, so onResume may apply this state when the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		View sview;
		
		// The scroll is written only while the dialog is up; otherwise the key is absent and
		// onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null
				&& (sview = trackInfoView
				.findViewById(com.mivorio.dev283381.app337041.R.id.scrollview)) != null) {
			trackInfoScrollY = sview.getScrollY();
			outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);
		
		// Re-read on every start so a changed preference takes effect.
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested keeps a pending bind from being repeated; onStop clears both flags.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls all three, so they are registered at most once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter1 =
					new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");

			filter1.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			filter1.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			filter1.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio56363$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter1);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio56363$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter2);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter3 = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter3.addAction(
					"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter3.addAction(
					"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			filter3.addAction(
					"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter3.addAction(
					"com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.ERROR");
			
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Radio56363$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter3);
		}
		
		// Brings the views up to date right away when the service is already connected; otherwise
		// the connection or the broadcasts do it later.
		refreshPlaybackUi();
	}
	
	private Radio56363$SetRingtoneReceiver setRingtoneReceiver;
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Radio56363_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (playlistLoader != null) {
			playlistLoader.cancel(true);
			playlistLoader = null;
		}
		
		// Unbinds whenever a bind was requested, even if not yet connected, and resets both flags
		// so onStart binds again.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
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

		// Dropping the cached views forces fresh lookups after restart, and makes
		// refreshPlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh spinner is removed and the pending flag cleared, so a progress request does
		// not carry over the stop.
		hideRefreshProgress();
		ActivityTracker.stopSession();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
		
	}
}
