/*
 * Shows a fixed radio playlist in a list and forwards play, pause, stop, skip and per-track
 * context actions to a bound AudioService as start intents. The playlist is either built straight
 * from resource arrays or loaded and expanded by Radio56362_PlaylistManager, whose broadcasts
 * replace the playlist field, push it into the service through syncServicePlaylist and rebind the
 * list. Playback state comes back as broadcasts to AudioServiceReceiver, which acts only while
 * isPlaylistActive holds, updating the title, the time text and which of play or pause is visible.
 * The service is bound and the receivers registered in onStart, and all of it is undone in onStop,
 * so playback updates reach the screen only between those calls. Shuffle and repeat modes, the
 * list scroll position and track-info dialog state are persisted so they survive restarts and
 * recreation.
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
 * Serves as the click listener for the play, pause and stop buttons in onCreate; list taps and
 * context menu picks arrive through the ListActivity callbacks instead.
 */
public class Radio56362 extends SherlockListActivity
	implements View.OnClickListener {
	
	/**
	 * Overwritten from PodcastPreferences on every onStart, so STREAM holds only until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showMessage, so quick successive messages replace
	 * the text of a single toast rather than queueing several.
	 */
	private Toast toast = null;

	/**
	 * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
	 * built directly from resources; it also gates saving in onStop and the status check in
	 * onRestart, and is kept in the saved-state bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Inflated once when the track info dialog is first created; onPrepareDialog and
	 * onSaveInstanceState look views up inside it, so it stays null until that dialog has been
	 * built.
	 */
	private View trackInfoView;

	/**
	 * Cached lazily by setTrackTitle. Setting it to null (playTrack, onStop) is how a refresh is
	 * forced: refreshPlaybackUi rewrites the title from the service only while this field is null.
	 */
	private TextView trackTitleView;
	
	/**
	 * Non-null exactly while registered; onStart registers only when null and onStop unregisters
	 * and nulls it, which keeps start/stop pairs from registering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Created with the activity, so runnables posted to it run on that thread after the current
	 * callback returns; onPrepareDialog uses it to report load failures outside dialog
	 * preparation.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Null until the playback service connection supplies it and again after onDestroy; callers
	 * check it before each use.
	 */
	AudioService audioService;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice: bindRequested is
	 * set as soon as bindService is called, before the connection arrives. onStop unbinds when
	 * either is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * When null, the download and delete context actions fall back to starting AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Null until built in onCreate or delivered by the playlist manager; PlaylistManagerReceiver
	 * replaces it wholesale, so code must not hold an older reference across broadcasts.
	 */
	Playlist playlist;
	
	/**
	 * These flags decide which context menu items onCreateContextMenu adds and whether the
	 * matching actions run; with the values set here, only track info and share are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean shareVisible = false;
	
	// info or status values
	String statusText;
	/**
	 * Added to adapter positions to get playlist indexes; at 0, list position 3 maps to playlist
	 * index 3.
	 */
	private int listOffset;
	
	// action button / dialog info
	private Parcelable savedListState;
	/**
	 * Set only when the refresh action stays in the options menu; while null, showRefreshSpinner
	 * cannot attach the spinner and records the request instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * then shows it. Saved as StartProgressWhenActionReady so the pending request survives
	 * recreation.
	 */
	private boolean refreshSpinnerShowing;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable.
	 */
	private boolean refreshActionNeeded;
	
	// track info dialog vars
	int trackInfoScrollY;
	/**
	 * onPrepareDialog fills the track info views only while this is true; it is also used at
	 * startup to pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata loader started by onPrepareDialog; onDestroy cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask4 loadTask;
	/**
	 * The track whose details are being fetched. The context menu sets it before showing the
	 * progress dialog, and onSaveInstanceState parcels it so a recreated activity knows a fetch
	 * was under way.
	 */
	AudioItem gettingTrackInfo;
	
	/**
	 * The six trackInfo strings feed the track info dialog and are stored in and restored from the
	 * saved-state bundle; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The three button fields are looked up lazily by id and cached; they are null if the controls
	 * layout lacks them.
	 */
	private ImageView backgroundFrostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ActionBarHelper and onStart
	 * reapplies it to the action bar.
	 */
	int themeStyle = -1;
	
	TrackInfoLoader pendingTask;
	boolean pendingFlag;
	boolean pendingExpand = false;
	
	/**
	 * Started and stopped through startTimeBlinking and stopTimeBlinking, which blink the time
	 * text while playback is paused.
	 */
	ProgressController progressHelper = new ProgressController(new CursorBlinkRunnableAlt(this));
	/**
	 * Looked up lazily by resetProgress and cleared in onStop, so the POSITION_CHANGED handler
	 * updates only the time text while it is null.
	 */
	SeekBar progressSeekBar;
	TextView timeCurrentView;
	
	/**
	 * Posted on the time view one second after refreshPlaybackUi finds the service playing.
	 */
	Runnable progressRunnable = new ProgressUpdater2(this);
	
	//////////////////////////////////////////////////////////////////////
	// CONTEXT MENU CONSTANTS
	//////////////////////////////////////////////////////////////////////

	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids pick the action in onContextItemSelected, while each item's id carries the adapter
	 * position of the row it was opened on.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	
	private static final int MENU_GROUP_TRACK_INFO = 6;
	
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
	private static final int MENU_GROUP_CACHE_TRACK_CHECKBOX = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DELETE_TRACK = 19;
	
	private static final int MENU_GROUP_CONTROL_TRACK = 14;
	private static final int MENU_GROUP_CONTROL_PLAY = 15;
	private static final int MENU_GROUP_CONTROL_PAUSE = 16;
	private static final int MENU_GROUP_CONTROL_STOP = 17;
	private static final int MENU_GROUP_CONTROL_RESTART = 18;

	//////////////////////////////////////////////////////////////////////
	// DIALOG CONSTANTS
	//////////////////////////////////////////////////////////////////////
	
	private static final int DIALOG_LOADING = 0;
	/**
	 * Ids passed to showDialog; the framework calls onCreateDialog once per id and onPrepareDialog
	 * on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	//////////////////////////////////////////////////////////////////////
	// MISCELLANEOUS UTILITY METHODS
	//////////////////////////////////////////////////////////////////////
	
	private String buildTrackLabel(AudioItem track) {
		// Returns the listening_to string formatted with a label. An example label is "Title
		// (Album, Artist, Year)", with missing parts and their commas left out. A title-less track
		// falls back to its URI with no details. A null track, or one with neither title nor URI,
		// gives an empty label, which is returned as it is.
		String trackLabel = "";
		
		// Worked example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)";
		// with nothing but a title the label is just "Song".
		if (track != null) {
			trackLabel = track.getTitle();
			// without a title fall back to the media name
			if (trackLabel == null || trackLabel.length() == 0) {
				String mediaName = track.getUri();
				if (mediaName != null && mediaName.length() > 0) {
					trackLabel = track.getUri();
				} else {
					trackLabel = "";
				}
			} else {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				
				// A part counts only when it is non-null and non-empty, so an empty album string
				// is treated like a missing one.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackLabel += " (";
					
					if (hasAlbum) {
						trackLabel += album;
						if (hasArtist) {
							trackLabel += ", " + artist;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
						
					} else {
						if (hasArtist) {
							trackLabel += artist;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else {
							if (hasYear) {
								trackLabel += year;
							}
						}
					}
					
					trackLabel += ")";
				}

				// A shareable URI is added after a space, e.g. "Song (A)" followed by the URI;
				// this only happens in the titled branch, so an untitled track shows its URI just
				// once.
				if (track.hasShareableUri()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += track.getUri();
				}
			}
		}
		
		// Callers test the result for length 0 and substitute the activity title, so the empty
		// result must not be wrapped in the listening_to format.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * The mode is set on both the service and the local playlist because they can be different
	 * objects, then persisted so it survives restarts; a null or empty message (as passed from the
	 * options menu) changes the mode silently.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// change the repeat mode on the playlist as well
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Mode 0 is a private preferences file; commit() writes it synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showMessage(message);
		}		
	}
	
	/**
	 * Updates the local playlist and the service's playlist separately, since the service may hold
	 * a different list; either update is skipped when its target is null.
	 */
	private void applyPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		
		// The service's playlist is fetched only when the service is bound; otherwise only the
		// local playlist and the preference change.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}		
	}
	
	/**
	 * A null or empty message shows nothing.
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
	 * Precedence: the local playlist's mode, else the service's mode when no local playlist
	 * exists, else SEQUENTIAL when neither is available.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}
	
	/**
	 * Creates the adapter on first use and later just swaps in the current playlist, then scrolls
	 * to the position saved by saveListPosition.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56362));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Reads the activity-private preferences written by saveListPosition; with nothing
			// saved, index 0 and offset 0 put the first row at the top.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int savedListIndex = prefs.getInt("listIndex", 0);
				int savedListTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedListIndex, savedListTop);				
			}
		}
	}

	/**
	 * Callers pass whether playback is running. Pause shows only when that is true and the service
	 * holds this playlist; in every other case play shows, e.g. while the service plays another
	 * list this screen offers play.
	 */
	private void updatePlayPauseVisibility(boolean andAdvanceList) {
		boolean playlistIsActive = andAdvanceList && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistIsActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistIsActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true when the track has already been downloaded to the cache
	boolean isCached(String uri) {
		// Only checks that a file exists at the cache path; a null or empty uri, or no cache
		// service yet, gives false without touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Moves the local cursor, hands this playlist to the service and starts the play action with
	 * TRACK_INDEX. startService keeps the service running independently of the binding; when the
	 * service is not yet bound, binding is requested and the UI refresh waits for the connection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}		
		
		// Reads the row through the adapter, so trackIndex must be a valid adapter position; this
		// relies on adapter rows lining up with playlist indexes.
		AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				// The intent targets the service's own class and play action, so it reaches the
				// same service instance this activity binds to.
				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, Radio56362.this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				// Clearing the cached title view makes the next refreshPlaybackUi rewrite the
				// title from the service's now-playing text.
				trackTitleView = null;
				// bindRequested is set before bindService so onStart will not issue a second bind
				// while this one is pending.
				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist activeList = audioService.getPlaylist();
			if (activeList != null) {
				// When the service's list already matches the activity's playlist field, the index
				// search is skipped and only the playback state is copied.
				if (!activeList.matches(playlist)) {
					// A service list that is a different playlist altogether is left in place: the
					// method returns before setPlaylist, so the service keeps its own list.
					if (!activeList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when the item at that index is still
					// the service's current item.
					int activeTrackIndex = activeList.getCurrentIndex();
					// Example: the service list is at index 4 but its current item now sits at
					// index 6 of the new playlist; the index check fails, indexOf finds 6, and the
					// new playlist is set to 6. If the item is not found, its URI is searched
					// instead.
					if (activeTrackIndex == -1
							|| !AudioItem.isSame(activeList.getItem(activeTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							activeTrackIndex = newPlaylist.indexOf(currentItem);
							if (activeTrackIndex == -1) {
								activeTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							activeTrackIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(activeTrackIndex)) {
						newPlaylist.setCurrentIndex(activeTrackIndex);
					}
				}
				// Copying the service's state lets list rows show the playing or paused marker on
				// the right track.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Reached with the service's list empty, matching, or recognised as the same playlist;
			// the service then takes over the new playlist object.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Looks the view up lazily; text is dropped silently when the layout has no time view.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return soundName;
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, then phone capability for ringtones. The actual work is delegated to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsSound(int adapterPosition, int ringtoneType) {
		
		// Mounted storage is required before anything else; otherwise the toast names the sound
		// type that could not be set.
		boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isMediaMounted) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(adapterPosition)) {
					track = playlist.getItem(adapterPosition);				
				}

				if (track != null) {
					// Live streams have no finite file, so they are refused for every sound type.
					boolean isLive = track.getType().isLiveStream();
					if (isLive) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();						
					} else {
						// only a device without a phone radio counts as non-cellular
						boolean isCellular = true;
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Only a TelephonyManager reporting PHONE_TYPE_NONE marks the device
						// non-cellular; if the manager is unavailable, the device is treated as
						// cellular.
						if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							isCellular = false;
						}

						// Example: on a device reporting PHONE_TYPE_NONE, a ringtone request shows
						// the unable_to_set_ringtone_on_wifi toast, while notification and alarm
						// requests still start the service.
						if (isCellular || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent startIntent = new Intent(this, SetRingtoneService.class);

							startIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", track);
							startIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							startIntent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(startIntent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still reaches the
	 * saved-state bundle and is restored in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
	 * the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long acceptablePlaylistAge) {
		Intent startIntent = new Intent("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.LOAD", null, this, Radio56362_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56362_playlist.json");
		// The age is in milliseconds: onCreate passes 0 right after recreation with track info
		// pending, and 86400000 (24 hours) otherwise.
		startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptablePlaylistAge);		
		startService(startIntent);		
	}

	/**
	 * Builds an empty template playlist carrying the id, modes and owner, and lets the manager
	 * fill it from the four resource arrays and save it to the same JSON file. The refresh spinner
	 * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.EXPAND", null, this, Radio56362_PlaylistManager.class);
		
		// The id and JSON file name must match those used in onCreate and by load and save, so
		// that isSamePlaylist and the stored file refer to this playlist.
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Radio56362/radio_playlist_337041_283381_56362")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
		if (newPlaylist != null) {
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", newPlaylist);
			
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56362_track_files);
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56362_track_titles);
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56362_track_descriptions);
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56362_track_types);

			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56362_playlist.json");
			// Saving after expansion is why the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
			// does not call savePlaylist itself.
			startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startIntent);		
			
			// Shows the spinner now or, if the refresh menu item does not exist yet, records the
			// request for onCreateOptionsMenu.
			showRefreshSpinner();
		} else {
			// Without a template, the existing playlist is simply rebound to the list.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Stores the first visible row and its pixel offset so updateListAdapter can restore the exact
	 * scroll. It also records the playback state and current index, which requires
	 * getPlaybackState() to be non-null whenever a playlist exists.
	 */
	private void saveListPosition() {
		int currentIndex = getListView().getFirstVisiblePosition();
		View currentView = getListView().getChildAt(0);
		// An empty list has no child 0, so the offset defaults to 0.
		int currentTop = currentView == null ? 0 : currentView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", currentIndex);
				prefsEditor.putInt("listTop", currentTop);
				if (playlist != null) {
					// Stored as the enum constant name.
					prefsEditor.putString("playerState", playlist.getPlaybackState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * True only when this activity's playlist is the one the service holds; receivers and UI
	 * refreshes use it to ignore playback that belongs to another list.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	// create intent based on possible audio service track or playlist track
	private Intent createShareIntent() {
		String track = "";
		
		// The service's now-playing text wins over the local selection, because it reflects what
		// is actually heard.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is not worth sharing, so it is skipped and only a shareable
			// URI, if any, is used.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				track = getString(R.string.listening_to, nowPlaying);
			}
			
			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null && currentTrack.hasShareableUri()) {
				if (track.length() > 0) {
					track += " ";
				}
				track += currentTrack.getUri();
			}
		} else {
			// -1 means the local playlist has no current track, which leaves the text empty and
			// falls through to the activity title.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioTrack = playlist.getCurrentItem();
				track = buildTrackLabel(audioTrack);
			}
		}
		
		// Example: nothing playing and no current track gives listening_to formatted with the
		// activity title.
		if (track.length() == 0) {
			track = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeStyle));
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
	
		return intent;		
	}

	//////////////////////////////////////////////////////////////////////
	// LIFECYCLE METHODS
	//////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; prev and next act on
	 * the service only when it holds this playlist, and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View sourceView) {

		if (sourceView != null) {
			int id = sourceView.getId();
			if (id == R.id.play) {
				// The playlist is handed over before starting play so that TRACK_INDEX refers to
				// this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, Radio56362.this, audioService.getClass());
					// With no playlist, index 0 is sent.
					startIntent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(startIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Radio56362.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Radio56362.this, audioService.getClass());
					startService(stopIntent);
				}
				
			} else if (id == R.id.prev) {
				// When the service is on this playlist it performs the skip; otherwise the cursor
				// moves locally and the list is redrawn to show the new current row.
				boolean playlistActive = isPlaylistActive();
				if (playlistActive) {
					Intent restartIntent = new Intent(audioService.getPreviousAction(),
							null, Radio56362.this, audioService.getClass());
					startService(restartIntent);
				} else {
					// Local skipping only moves the cursor; nothing starts playing.
					if (playlist != null) {
						playlist.previous();
						// refresh the list so the new current track is shown
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean playlistActive = isPlaylistActive();
				if (playlistActive) {
					Intent skipIntent = new Intent(audioService.getNextAction(),
							null, Radio56362.this, audioService.getClass());
					startService(skipIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						// refresh the list so the new current track is shown
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// toggle shuffle mode
				PlaylistMode playlistMode = currentPlaylistMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				
			} else if (id == R.id.indicator_repeat_box) {
				// toggle the repeat mode between OFF, ONE_TRACK, AND ALL_TRACKS
				RepeatMode newRepeatMode = PodcastPreferences.getRepeatMode(this);
				
				// Cycle order: OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the mode stored
				// in preferences.
				switch (newRepeatMode) {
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

	/**
	 * Item ids carry the adapter position set in onCreateContextMenu, and the group id picks the
	 * action. A recognised group reports handled even when its permission flag blocks the action,
	 * so those picks never reach super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem contextItem) {
		boolean handled = false;
		int itemId = contextItem.getItemId();

		if (itemId != -1) {
			// Example: a long press on row 2 with listOffset 0 gives item id 2 and playlist index
			// 2.
			int listPosition = itemId + listOffset;
			
			int groupId = contextItem.getGroupId();
			switch (groupId) {
				case MENU_GROUP_RINGTONE: {
					// The permission flag is checked again here as well as when building the menu.
					if (ringtoneAllowed) {
						setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				}
				case MENU_GROUP_ALARM_SOUND: {
					if (alarmAllowed) {
						setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				}		    	
				// Sharing reuses buildTrackLabel for the chosen row, with the activity title as
				// fallback when the label is empty.
				case MENU_GROUP_SHARE: {
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(listPosition);
							if (track != null) {
								String trackLabel = buildTrackLabel(track);
								// An empty label means the track had neither a title nor a URI.
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeStyle));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();								
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}
				// Records the track and shows the progress dialog; the actual loading starts in
				// onPrepareDialog when the dialog is prepared.
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							boolean isStreamFile = item.getType().isLiveStream();
							gettingTrackInfo = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);								
						}
					}
					handled = true;
					break;
				}
				
				// Caching downloads without autoplay; the third startDownload argument mirrors the
				// AUTOPLAY extra of the fallback intent, which is false here.
				case MENU_GROUP_CACHE_TRACK_CHECKBOX: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						// Only downloadable, non-live items can be fetched, since a live stream
						// has no finite file.
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.getUri(), false, false);
							} else {
								Intent startIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, Radio56362.this, AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item.getUri());
								startIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					
					handled = true;
					break;
				}
				// Same as the cache action except that autoplay is true, in both the direct call
				// and the fallback intent.
				case MENU_GROUP_DOWNLOAD_TRACK: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.getUri(), false, true);
							} else {
								Intent startIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, Radio56362.this, AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item.getUri());
								startIntent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
								startService(startIntent);
							}
						}
					}
					
					handled = true;
					break;
				}
				// Cancelling needs the bound cache service; there is no intent fallback.
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							audioCacheService.cancelDownload(item.getUri());
						}
					}						
					handled = true;
					break;
				}
				// When the cache service is not bound, deletion is requested through a DELETE
				// intent instead.
				case MENU_GROUP_DELETE_TRACK: {
					// delete the cached file of the track
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(item.getUri());
							} else {
								Intent startIntent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, Radio56362.this, AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", item.getUri());
								startService(startIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case MENU_GROUP_CONTROL_TRACK: {
					playTrack(listPosition);

					handled = true;
					break;
				}
				case MENU_GROUP_CONTROL_PLAY: {
					playTrack(listPosition);
					
					handled = true;
					break;
				}
				case MENU_GROUP_CONTROL_PAUSE: {
					if (audioService != null && playlist != null) {
						// Pause, stop and restart act only when the chosen row is the service's
						// current track of this same playlist; on any other row they do nothing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),  null, this, audioService.getClass()));
						}
					}

					handled = true;
					break;
				}
				case MENU_GROUP_CONTROL_STOP: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),  null, this, audioService.getClass()));
						}
					}
					
					handled = true;
					break;
				}
				// On the current track, restart rewinds the service and resets the stored progress
				// to 0; on another track it only resets that track's stored progress.
				case MENU_GROUP_CONTROL_RESTART: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.rewind();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
							}
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
	
						} else {
							// Resetting another track's progress needs the bound cache service;
							// without it nothing happens.
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
								BaseAdapter adapter = (BaseAdapter) getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					
					handled = true;
					break;
				}
			}
		
			// Unrecognised groups go to the superclass so menu items added elsewhere still work.
			if (!handled) {
				return super.onContextItemSelected(contextItem);
			}
		} else {
			// Item id -1 marks an item not created by this menu.
			handled = super.onContextItemSelected(contextItem);
		}
	
		return handled;
	}

	/**
	 * Builds the UI, restores saved state before any loading starts, then picks the playlist
	 * source: a manager load when the playlist is expandable, or direct construction from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The transport controls come from a stub that is inflated into the layout; if inflation
		// returns null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own root id.
			stub.setInflatedId(-1);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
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

		// Resolved only once; onStart reuses the value on every later start.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this); 
		}
		ActionBar actionBar = getSupportActionBar();		
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeStyle);
		}
		
		ListView listView = getListView();
		// Needed for long presses on rows to open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// restore UI state before we try to download anything.
		boolean trackInfoPending;
		// Values restored here must use the same keys as onSaveInstanceState.
		if (savedInstanceState != null) {
			boolean showingTrackInfo = this.showingTrackInfo
					= savedInstanceState.getBoolean("ShowingTrackInfo");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as pending even if the dialog was not yet showing.
			trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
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
			
			refreshSpinnerShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// When the manager is idle, expandability is recomputed from the resource arrays rather
		// than trusted from the bundle.
		if (!Radio56362_PlaylistManager.isLoading(this)) {
			// ensure playlistExpandable is correct
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Radio56362_track_types,
				R.array.Radio56362_track_files);

			// An expandable playlist waits for the manager's broadcast; the list stays without an
			// adapter until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// After recreation with the track info dialog up, the stored playlist is accepted
				// regardless of age by passing 0.
				boolean isRecentConfigChange = showingTrackInfo || trackInfoPending;
				if (isRecentConfigChange) {
					requestPlaylistLoad(0);
				} else {
					requestPlaylistLoad(86400000L);
				}
			} else {
				// not expandable: build the playlist straight from the resources
				playlist = new PlaylistBuilder(this)
						.setId("Radio56362/radio_playlist_337041_283381_56362")
						.addTracks(this, 
								R.array.Radio56362_track_files, 
								R.array.Radio56362_track_titles, 
								R.array.Radio56362_track_descriptions, 
								R.array.Radio56362_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(currentPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();

				// Only the non-expandable path has a playlist right away, so only it binds the
				// adapter here.
				updateListAdapter(listView);
			}
		} else {
			// the playlist manager is already busy with this playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio56362_track_types,
						R.array.Radio56362_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// A manager expansion already in progress gets the spinner, which is deferred if the
			// menu is not built yet.
			if (Radio56362_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		AppHelper.init(this);
	}
	
	/**
	 * Builds menu items whose id is the adapter position, not the playlist index;
	 * onContextItemSelected adds listOffset again. Rows outside the playlist get only the default
	 * menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// menuInfo is cast without a check; it comes from the ListView registered in onCreate.
		int listPosition = adapterContextMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem track = playlist.getItem(listPosition);

			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				// Track info is offered only when the row has an item; the header falls back to a
				// generic title otherwise.
				menu.add(MENU_GROUP_TRACK_INFO, adapterContextMenuInfo.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Sound and share items depend on the permission flags, and the same flags are checked
			// again on selection.
			if (ringtoneAllowed) {
				menu.add(MENU_GROUP_RINGTONE, adapterContextMenuInfo.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, adapterContextMenuInfo.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, adapterContextMenuInfo.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, adapterContextMenuInfo.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called once per id; the track info view is captured here so later prepares can fill it
	 * without inflating again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_LOADING:
				// DIALOG_LOADING is built by DialogFactory.
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog supplies the container through
				// setView.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog infoDialog =  new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener3(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
				
				return infoDialog;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// An indeterminate progress dialog; cancelling it goes to CancelTaskListener.
				ProgressDialog dialog2 = new ProgressDialog(Radio56362.this);
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new CancelTaskListener(this));
				return dialog2;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Share and refresh items are removed when not wanted, so code touching them must handle their
	 * absence.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// do this first to get into correct order of buttons
		MenuInflater inflater  = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share provider gets a fresh intent each time the menu is created.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();
				share.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				share.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Default items are inflated after the list menu, so they come after it in the bar.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Capturing refreshMenuItem here lets a spinner requested earlier be shown now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerShowing) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the running info task with interruption and drops the service and dialog references,
	 * so late callbacks find null fields.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService dyingAudioService = audioService;

		// cancel any running track info task
		if (infoTask != null) {
			// true asks the running task to be interrupted.
			infoTask.cancel(true);
			infoTask = null;
		}
		
		gettingTrackInfo = null;
		// The binding itself is released in onStop; here only the reference is dropped.
		audioService = null;
		
		if (backgroundFrostingView != null) {
			backgroundFrostingView.setImageDrawable(null);
			backgroundFrostingView.setBackgroundDrawable(null);
			backgroundFrostingView = null;						
		}
		
	}

	/**
	 * Converts the tapped position to a playlist index and plays it; a negative index is skipped.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Example: position 0 with listOffset 0 plays playlist index 0.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Shuffle items do not set handled, so after changing the mode they are also passed on to
	 * ActionBarHelper and the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Radio56362.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
	
		// The scroll position is saved first so updateListAdapter can restore it once the expanded
		// playlist arrives.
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
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		// The repeat items act only when a playlist exists; without one the pick is passed on.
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
				AudioService currentService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// Saving on every pause keeps the scroll position even if the process is then killed.
		saveListPosition();
		
		configChanging = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
	 * loader that fetches them.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Before any info has been loaded, the dialog is left as it was.
			if (showingTrackInfo && trackInfoView != null) {
				
				// title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title text rather than hiding the
				// row.
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));	    				
					}
				}

				// artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (heading, divider line, text) is shown only when its value
				// is non-empty; otherwise all three views are set GONE so no blank row remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);	    				
					}
				}
				
				// album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);	    				
					}
				}

				// year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);	    				
					}
				}

				// shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);	    				
					}
				}
				
				// description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after this method
							// returns and the new text is in place.
							scrollView.post(new ScrollToRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);	    				
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Uses the item chosen in the context menu; when it is null, an error toast is posted
			// instead.
			AudioItem trackInfoItem = gettingTrackInfo;
			if (trackInfoItem != null) {
				// Live streams are read from the stream URI; other tracks are read from an asset
				// or a file.
				boolean isStreamFile = trackInfoItem.getType().isLiveStream();
				if (isStreamFile) {
					// live streams get their info from the stream itself
					gettingTrackInfo = trackInfoItem;				
					StreamInfoCallbackAlt2 completionCallback2 = new StreamInfoCallbackAlt2(Radio56362.this, trackInfoItem);
					DownloadTask2 streamLoader = new DownloadTask2(completionCallback2);
					infoTask = streamLoader;
					streamLoader.execute(trackInfoItem.getUri());
				} else {
					gettingTrackInfo = trackInfoItem;
					MetadataLoadedCallback completionCallback = new MetadataLoadedCallback(Radio56362.this, trackInfoItem);

					// Assets must be opened through the AssetManager as a file descriptor, so they
					// need a separate loader from plain files.
					boolean useAssetFileDescriptor = trackInfoItem.isAsset();
					if (useAssetFileDescriptor) {
						AssetLoadTask assetLoader = new AssetLoadTask(completionCallback);
						infoTask = assetLoader;
						AssetFileDescriptor assetFileDescriptor = null;
						try {
							String filename = trackInfoItem.getUri();
							// prefix the playlist's asset folder
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a
							// null or empty folder the uri is used as is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}

							// openFd throws IOException for a missing asset, and compressed assets
							// cannot be opened as a descriptor either.
							assetFileDescriptor = getAssets().openFd(filename);
							assetLoader.execute(assetFileDescriptor);
						} catch (IOException e) {
							// On failure the task state is cleared and the completion runnable is
							// posted to the handler so the dialog flow still ends.
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (mainHandler != null) {
								mainHandler.post(new ItemLoadedRunnable(this, trackInfoItem));
							}
						}
					} else {
						// Non-asset, non-live tracks are read from their uri as a file.
						FileTask fileLoader = new FileTask(completionCallback);
						infoTask = fileLoader;
						fileLoader.execute(trackInfoItem.getUri());
					}
				}
			} else {
				// Posted rather than shown directly so the toast appears after dialog preparation
				// finishes.
				if (mainHandler != null) {
					mainHandler.post(new LoadErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are rechecked: an EXPANDED status re-expands, SAVED reloads with a
	 * 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// only bother checking if the playlist is expandable
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			// The manager's stored status decides the action.
			PlaylistStatus playlistStatus = Radio56362_PlaylistManager.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		// Kept until onResume, when the list can apply it.
		savedListState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The restored scroll state is applied once and then dropped so later resumes do not jump
		// back.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is also kept in the field, and onResume applies and clears it.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		// Save UI state changes to the savedInstanceState: Bundle.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		if (gettingTrackInfo != null) {
			// Written only while a fetch is in progress, so its absence in onCreate means no fetch
			// was pending.
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; without the dialog, the earlier
		// value is not written.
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

		// The keys here must match those read in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShowing);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();		
		// Reapplies the theme resolved in onCreate on every start.
		ActionBarHelper.applyTheme(actionBar, themeStyle);
		
		// Reread on each start so preference changes made elsewhere take effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; a bind already started by playTrack also counts, through
		// bindRequested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;		
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent startIntent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering.
		if (audioServiceReceiver == null) {
			String[] ACTIONS = new String[] {
					"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED", 
					"com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED",
					"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED",
					"com.mivorio.dev283381.app337041.broadcast.ERROR"
			};
			
			IntentFilter filter = new IntentFilter(ACTIONS[0]);
			for (int i = 1; i < ACTIONS.length; i++) {
				filter.addAction(ACTIONS[i]);
			}
			// Filter categories only have to cover the categories an intent carries, so broadcasts
			// with no category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			String[] SERVICE_ACTIONS = new String[] {
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET",
					"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR"
			};
			
			IntentFilter filter2 = new IntentFilter(SERVICE_ACTIONS[0]);
			for (int i = 1; i < SERVICE_ACTIONS.length; i++) {
				filter2.addAction(SERVICE_ACTIONS[i]);
			}
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter2);
			}
		}

		if (playlistManagerReceiver == null) {
			String[] PLAYLIST_MANAGER_ACTIONS = new String[] {
					"com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.ERROR"
			};
			
			IntentFilter filter2 = new IntentFilter(PLAYLIST_MANAGER_ACTIONS[0]);
			for (int i = 1; i < PLAYLIST_MANAGER_ACTIONS.length; i++) {
				filter2.addAction(PLAYLIST_MANAGER_ACTIONS[i]);
			}
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter2);
			}
			
		}

		// Updates the title, time and buttons at once if the service is already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// save the playlist 
		if (playlistExpandable && !Radio56362_PlaylistManager.isSaving(this)) {
			// The playlist is saved only when it is expandable and no save is already running.
			savePlaylist();
		}
		
		// Cancelled so it cannot touch this activity after it stops.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds even when the bind is still pending, then resets both flags so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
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
		
		// Clearing cached views forces fresh lookups, and with them a title refresh, after
		// restart.
		trackTitleView = null;
		progressSeekBar = null;

		// Also clears any pending spinner request.
		hideRefreshSpinner();
		ActivityTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService currentService = audioService;
	}

	//////////////////////////////////////////////////////////////////////
	//  SERVICE MANAGEMENT
	//////////////////////////////////////////////////////////////////////
	
	final void refreshPlaybackUi() {

		// Does nothing unless the service holds this playlist. The title is set only while
		// trackTitleView is null, and a position of -1 shows "0:00".
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// The position is formatted by TimeFormatter, e.g. for display as minutes and
				// seconds.
				int currentSeekPosition = audioService.getPosition();
				if (currentSeekPosition != -1) {
					setTimeText(TimeFormatter.format(currentSeekPosition));
				} else {
					setTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				// Progress ticks are scheduled only while playing and only once the time view
				// exists.
				if (playing && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// isPlaying decides whether pause or play is shown.
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}
	
	/**
	 * The same connection object must be passed to bindService and unbindService; it supplies
	 * audioService once connected.
	 */
	private ServiceConnection audioConnection =  new PlaybackServiceConnectionAlt(this);

	@SuppressWarnings("unused")
	private ServiceConnection secondaryConnection =  new CacheServiceConnectionAlt3(this);
	
	private AudioServiceReceiver audioServiceReceiver;

	// stops the time blinking and leaves the time visible
	private void stopTimeBlinking() {
		// Does nothing until timeCurrentView has been looked up, so early calls leave the blinker
		// running.
		if (progressHelper != null && timeCurrentView != null) {
			progressHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// blinks the time while playback is paused
	void startTimeBlinking() {
		if (progressHelper != null) {
			progressHelper.start();
		}
	}

	/**
	 * Zeroes the seek bar and time; the seek bar is looked up lazily and may be absent.
	 */
	private void resetProgress() {
		if (progressSeekBar == null) {
			progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressSeekBar != null) {
			progressSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	//////////////////////////////////////////////////////////////////////
	// START ACTION BAR METHODS
	//////////////////////////////////////////////////////////////////////

	private void showRefreshSpinner() {
		// While the menu item is missing, the request is recorded in refreshSpinnerShowing; once
		// applied, the flag is cleared so it is not applied again.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinnerShowing = false;
		} else {
			refreshSpinnerShowing = true;
		}
	}
		
	/**
	 * Clears both the visible spinner and any pending request.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinnerShowing = false;
	}
	
	//////////////////////////////////////////////////////////////////////
	// END ACTION BAR METHODS
	//////////////////////////////////////////////////////////////////////
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Static class holding an explicit activity reference; it ignores every broadcast while the
	 * service holds another playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		final Radio56362 activity;
		
		public AudioServiceReceiver(Radio56362 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All actions below are skipped unless this playlist is the service's.
			boolean playlistActive = activity.isPlaylistActive();
			if (!playlistActive) {
				return;
			}

			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				String playStateExtra = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				int playerTypeExtra = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				PlaybackState playerState = PlaybackState.valueOf(playStateExtra);
				switch (playerState) {
					// Preparing resets the progress to zero and shows pause ahead of actual
					// playback.
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());			
						}

						activity.updatePlayPauseVisibility(true);
						activity.stopTimeBlinking();
						
						if (activity.progressSeekBar != null) {
							activity.progressSeekBar.setProgress(0);
						}
						activity.setTimeText("0:00");

						break;
					}
					// Stopped resets the progress, shows play and blanks the title.
					case Stopped: {
						activity.resetProgress();

						activity.updatePlayPauseVisibility(false);
						activity.stopTimeBlinking();

						// The title is blanked unless it already shows the no_track placeholder.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						} 
						break;
					}
					// Paused shows play and starts blinking the time.
					case Paused: {
						activity.updatePlayPauseVisibility(false);
						activity.startTimeBlinking();
						break;
					}
					// Playing refreshes title and time, then shows pause and stops the blinking.
					case Playing: {
						activity.refreshPlaybackUi();

						activity.updatePlayPauseVisibility(true);	
						activity.stopTimeBlinking();
						break;
					}
					default:
						break;
				}
				
				// Every state change redraws the list so row markers follow the playback state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position defaults to 0 when the extra is missing; the time text is
				// updated whether or not the seek bar is cached.
				if (activity.progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					activity.progressSeekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder.
				String title = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = activity.getString(R.string.no_track);
				} else {
					// a stopped player clears the text
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						// While the service is stopped, incoming text is blanked unless the title
						// is already the placeholder.
						title = "";
					}
				}
				activity.setTrackTitle(title);
				
			} else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do on a track change

			} else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves the title as it
				// was.
				String errorText = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				if (errorText != null) {
					activity.setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		
		final Radio56362 activity;
		
		public SetRingtoneReceiver(Radio56362 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no feedback is given when the sound was set
			} else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
				// no feedback is given on errors either
			}
		}
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio56362 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts need no handling here
		}
	}

	/**
	 * Sends the current playlist to the manager to write to the same JSON file used by load and
	 * expand; the PLAYLIST_SAVED reply is ignored.
	 */
	public void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.action.SAVE", null, this, Radio56362_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56362_playlist.json");
		startIntent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);		
		startService(startIntent);		
	}
	
	/**
	 * Applies the manager's results: loaded or expanded playlists replace the local one, a failed
	 * load triggers expansion, and an expansion error hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Radio56362 activity;
		
		public PlaylistManagerReceiver(Radio56362 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the same playlist as the old local one.
				boolean refreshPlayback = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
				PlaylistMode playlistMode = activity.currentPlaylistMode();
				
				// A missing playlist extra leaves the current playlist and UI untouched.
				Playlist playlistExtra = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");					
				if (playlistExtra != null) {
					// The loaded playlist replaces the local one. Repeat mode is set to the saved one
					// and the playlist mode to currentPlaylistMode(), whatever was stored in the file.
					activity.playlist = playlistExtra;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());	

					// Saved back immediately so the repeat and playlist modes just applied are
					// stored with the file.
					activity.savePlaylist();
					
					// The service takes the new object only when it had no list or this same
					// playlist.
					if (refreshPlayback) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.refreshPlaybackUi();
					
					// The blink restarts because refreshPlaybackUi does not handle the paused
					// state.
					if (activity.audioService != null && activity.isPlaylistActive()
							&& activity.audioService.getState() == PlaybackState.Paused) {
						activity.startTimeBlinking();
					}
				}
			} else if ("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no usable saved playlist, so expand a fresh one
				activity.expandPlaylist();
			} else if ("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that no save is needed (the manager saves after
				// expanding) and the spinner is hidden whatever the outcome.
				boolean refreshPlayback = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
				PlaylistMode playlistMode = activity.currentPlaylistMode();

				Playlist playlistExtra = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");					
				if (playlistExtra != null) {
					activity.playlist = playlistExtra;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					
					if (refreshPlayback) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// Runs even when no playlist arrived, so the spinner cannot get stuck.
				activity.hideRefreshSpinner();
			} else if ("com.mivorio.dev283381.app337041.Radio56362.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							activity.hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
