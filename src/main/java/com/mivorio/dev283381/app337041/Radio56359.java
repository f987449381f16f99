/*
 * Shows one radio playlist as a list and drives playback through a bound AudioService, keeping the
 * on-screen controls in step with it. onStart binds the service and registers the audio, ringtone
 * and playlist-manager receivers; onStop unbinds and unregisters them, so those receivers act only
 * between the two calls. The playlist is built at once from resource arrays or requested from
 * Radio56359_PlaylistManager via LOAD and EXPAND intents, whose results reach the playlist
 * receiver. Buttons and menus send intents to the service, and its broadcasts return through the
 * audio receiver, which updates the package-private fields and views shared here.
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

public class Radio56359 extends SherlockListActivity implements View.OnClickListener {


	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; the receivers
	 * compare it with the no_track string to decide whether to blank the title, and it is saved as
	 * StatusText and reapplied in onCreate.
	 */
	String statusText;



	/**
	 * Cancelled with interruption and cleared in onStop when set.
	 */
	private CacheRefreshTask2 pendingLoadTask;

	TrackInfoTask backgroundTask;


	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same toast.
	 */
	private Toast statusToast = null;


	/** The activity's list of audio items. */
	Playlist playlist;


	/**
	 * The audio receiver starts this when playback pauses and stops it on Preparing, Playing and
	 * Stopped.
	 */
	ProgressController progressIndicator = new ProgressController(new ButtonBlinkTask(this));
	/**
	 * Posted on the time view one second ahead by updatePlaybackUi whenever the service is playing
	 * this playlist.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);
	/**
	 * Looked up by id on first use in setCurrentTime; the receiver checks it before forcing the
	 * time visible.
	 */
	TextView timeCurrentView;
	/**
	 * Cleared in onStop; the Stopped branch of the audio receiver looks it up again before
	 * resetting progress to 0.
	 */
	SeekBar seekBar;
	/**
	 * Cleared in onStop and playTrack; while it is null, updatePlaybackUi takes the title from the
	 * service, and setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;

	/**
	 * Found by id in onCreate and again lazily in updatePlayPauseButtons, which shows one of play
	 * and pause and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/** The currently-bound audio service. */
	AudioService audioService;


	/**
	 * Each receiver field is non-null only while registered: onStart registers it when null, and
	 * onStop unregisters and clears it, which keeps repeated starts from registering twice.
	 */
	private Radio56359$PlaylistManagerReceiver playlistManagerReceiver;



	private Radio56359$AudioServiceReceiver audioServiceReceiver;
	private Radio56359$SetRingtoneReceiver setRingtoneReceiver;


	/**
	 * Created with the activity on the main thread; onPrepareDialog posts track-info results and
	 * error toasts through it, so they run after the current dialog callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set when the system asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;


	boolean isStarted;
	boolean serviceBound = false;
	/**
	 * Set before bindService is called, so another onStart or playTrack does not bind again while
	 * the connection is pending; onStop unbinds when either this or serviceBound is set, then
	 * clears both.
	 */
	private boolean bindRequested = false;


	/**
	 * A pending request to show the refresh spinner before the refresh menu item exists;
	 * showRefreshProgress sets it and onCreateOptionsMenu shows the spinner once the item is
	 * found. It is saved as StartProgressWhenActionReady.
	 */
	private boolean progressShowing;
	/**
	 * Decides whether the refresh menu item is kept; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/** Offset added to list positions to get playlist indices. */
	private int listOffset;
	/** The list view's state (selected item, scroll position, etc.) */
	private Parcelable listState;


	/**
	 * Gate the ringtone, notification and alarm entries: onCreateContextMenu adds each only when
	 * its flag is set, and onContextItemSelected checks it again before calling setItemAsSound.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	/** True when the share action is available. */
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider to it; the share entry of the context menu depends on canShare instead.
	 */
	private boolean hasShareAction = false;


	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new RadioPlaybackConnection(this);
	private ServiceConnection cacheConnection = new RadioCacheConnection2(this);


	/** True when the playlist can be expanded. */
	private boolean playlistExpandable;


	// Service: AudioCacheService
	AudioCacheService audioCacheService;


	/**
	 * Saved as ShowingTrackInfo; onPrepareDialog fills the track info dialog only while it is
	 * true, and onSaveInstanceState records the dialog's scroll position only then.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info was requested; it must be set before showDialog(3), is saved as
	 * GettingTrackInfo, and when restored makes onCreate load the playlist with a maximum age of
	 * 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask fetchTask;

	/**
	 * Values shown by the track info dialog; each is saved and restored with the instance state,
	 * and a null or empty value hides that field's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured when state is saved while
	 * the dialog shows and restored under TrackInfoScrollY.
	 */
	int trackInfoScrollY;


    /**
     * -1 marks the theme as not yet resolved; onCreate asks ActionBarHelper for it, and onStart
     * applies it to the action bar.
     */
    int themeStyle = -1;

	boolean unusedFlag = false;


	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		
		ActivityTracker.onBackPressed(this);
		
		// Pass the back button command on to the superclass.
		super.onBackPressed();
	}

	/**
	 * Called to display a context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The list view is registered for context menus in onCreate, and list views report an
		// AdapterContextMenuInfo, which this cast relies on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Check that the current track index is valid.
		int listIndex = info.position;
		int playlistIndex = listIndex + listOffset;
		// An invalid index adds neither a header nor items, so nothing is offered for that row.
		if ( playlist != null && playlist.isValidIndex(playlistIndex) ) {
			// Find the current audio item.
			AudioItem item = playlist.getItem(playlistIndex);
			// Each item added here uses the row position as its id and its group to pick the
			// action; onContextItemSelected adds listOffset back to the id, so with an offset of
			// 0, row 5 in group 6 asks for info on track 5.
			if (item != null) {
				// The menu title is the track name.
				menu.setHeaderTitle(item.getTitle());
				// The option to get the track info.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				// The menu title is just the context menu title if no current track.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The options to set notification sound, ringtone, whatever -- only if mode is appropriate.
			if (canSetRingtone) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}

	}


	/**
	 * Called to create a dialog. The implementation of this method should check for the given identifier and return a new
	 * instance of the dialog. Ensure that the new dialog is appropriate to display for the state of the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Figure out which dialog to show.
		Dialog dialog = null;
		// Id 0 is a generic error dialog, 2 shows gathered track info, and 3 is the progress
		// dialog whose preparation starts the info fetch.
		switch (id) {
			case 0:
				// The most generic kind of error.
				dialog = DialogFactory.create(this);
				break;
			case 2:
				// The dialog that shows track info once it's gathered.
				LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
						.setOnCancelListener(new DialogCancelListener2(this))
						.create();
				break;
			case 3:
				// The dialog that indicates progress downloading track info.
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new TrackInfoDialogCancelListener(this));
				dialog = prog;
				break;
			default:
				// Pass the dialog creation command on to the superclass.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;

	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Without a share action the item is removed; with one, the provider gets the current
		// share text and keeps its history in share_history.xml.
		if ( hasShareAction ) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider share_action = (ShareActionProvider) share.getActionProvider();
				share_action.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				share_action.setShareIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}



		// The default menu is inflated second, so its items follow the radio items.
		menuInflater.inflate(R.menu.default_options_menu, menu);


		// refreshMenuItem is captured only when a refresh is offered, and a spinner requested
		// before the menu existed is shown now.
		if (needRefresh) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressShowing) {
				showRefreshProgress();
			}

		}
		else {
			// Clearing the field makes showRefreshProgress fall back to the pending flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);

	}








	@Override
	protected void onDestroy() {
		
		ActivityTracker.onDestroy(this);

		// Pass the command on to the superclass.
		super.onDestroy();


		// If a service is currently bound, get a reference to it.
		AudioService rs = this.audioService;

		// If a fetch task is in progress, stop it.
		if (fetchTask != null) {
			// cancel(true) lets the running fetch be interrupted; dropping the field and
			// trackInfoItem ends the pending info request.
			fetchTask.cancel(true);
			fetchTask = null;
		}

		// Null out the audio item.
		trackInfoItem = null;

		// Null out the audio service.
		this.audioService = null;


		// Release the reference to the album art.
		if (albumArtView != null) {
			// Clearing both drawables drops the view's references to the album art.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}

	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when a list item is pressed.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Play the selected track.
		int listIndex = position;
		// Rows map to playlist indices through listOffset; negative results are ignored, and
		// otherwise playTrack starts the track in the service.
		int playlistIndex = listIndex + listOffset;
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
		}

		// Pass the command on to the superclass.
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Check which menu item was selected.
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				// Stop playback.
				if (audioService != null) {
					// The stop command is delivered through startService with the action and class
					// the bound service reports; with no bound service nothing is sent.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh the list of songs.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				// Share the currently playing item.
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Turn on shuffle mode just like pressing the shuffle button.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				// Turn off shuffle mode just like pressing the shuffle button.
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Turn off repeat if a playlist is available.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Turn on repeat-one if a playlist is available.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Turn on repeat-all if a playlist is available.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService rs = audioService;

				}
				// Only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {

		// Tracking is paused before the superclass call, and afterwards the list position and
		// current track are written to preferences so restoreList can reopen there.
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		// Pass the command on to the superclass.
		super.onPause();

		// Save the list view's scroll position.
		saveListPosition();

		// Reset the retaining config flag.
		retainingConfig = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Pass the command down to the superclass.
		super.onPrepareDialog(id, dialog);

		// Refilled on every showing, because the dialog created once in onCreateDialog is reused
		// for later showDialog calls.
		if (id == 2) {
			// Refresh the visible info.
			if (showingTrackInfo && trackInfoView != null) {
				// Each field follows the same rule: a non-empty value fills the text and shows its
				// heading, line and text, while an empty or null value hides all three; the title
				// instead falls back to track_has_no_title.
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) artist_heading.setVisibility(View.GONE);
					if (artist_line != null) artist_line.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
					if (album_line != null) album_line.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) album_heading.setVisibility(View.GONE);
					if (album_line != null) album_line.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}

				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
					if (year_line != null) year_line.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) year_heading.setVisibility(View.GONE);
					if (year_line != null) year_line.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
					if (description_line != null) description_line.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the dialog has laid out its new
							// text.
							scroll.post(new ScrollToPositionTask(this, scroll));
						}
					}
				} else {
                    if (description_heading != null) description_heading.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
			}
		} else if (id == 3) {
			// Preparing the progress dialog is what starts the fetch, so trackInfoItem must be set
			// before showDialog(3).
			if (trackInfoItem != null) {
				// Live streams are fetched by URI through DownloadTask2 with a stream handler;
				// other items use a track handler with an asset or file task.
				AudioItem item = trackInfoItem;
				// Kick off loading the track info.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					RadioStreamInfoHandler streamInfoHandler = new RadioStreamInfoHandler(this, item);
					DownloadTask2 task = new DownloadTask2(streamInfoHandler);
					fetchTask = task;
					task.execute(item.getUri());
				} else {
					// Initialize the info and fetch task.
					trackInfoItem = item;
					RadioTrackInfoHandler trackInfoHandler = new RadioTrackInfoHandler(this, item);
					if (item.isAsset()) {
						// Use an asset loading task.
						AssetLoadTask task = new AssetLoadTask(trackInfoHandler);
						fetchTask = task;
						try {
							String fileName = item.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder() : null;
							// A null or empty folder leaves the URI as the asset name; otherwise
							// it is prefixed, so folder radio and URI a.mp3 open radio/a.mp3.
							if ( playlistFolder == null || "".equals(playlistFolder)) {
								playlistFolder = "";
							}
							else {
								fileName = playlistFolder + "/" + fileName;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor asset = assets.openFd(fileName);
							task.execute(asset);
						} catch (IOException ex) {
							// When the asset cannot be opened, the pending fetch is abandoned and
							// ShowTrackInfoTask is posted for the item instead.
							ex.printStackTrace();
							fetchTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// Use a file loading task.
						FileTask task = new FileTask(trackInfoHandler);
						fetchTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item recorded there is nothing to fetch, so an error toast is posted.
				if ( handler != null ) {
					handler.post(new TrackInfoErrorToast2(this));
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

		// Only expandable playlists are re-read on restart: EXPANDED triggers a fresh expansion,
		// SAVED loads the saved file if it is under 86,400,000 ms (24 hours) old, and any other
		// status leaves the list unchanged.
		if (playlistExpandable) {
			ActivityTracker.restartSession();
			// Check if the list needs to be reloaded.
			PlaylistStatus status = Radio56359_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// If the playlist was expanded, expand it again.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// If the playlist is saved, load it unless it is too old.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Get the reference to the list view's state.
		super.onRestoreInstanceState(savedInstanceState);
		// The state is only stored here; onResume applies it to the list once and clears it.
		listState = savedInstanceState.getParcelable("listState");

	}

	@Override
	protected void onResume() {

		super.onResume();

		// If the list's state was saved, restore it.
		if (listState != null) {
			// Restore the list's scroll position.
			ListView l = getListView();
			l.onRestoreInstanceState(listState);
			listState = null;
		}


		ActivityTracker.onResume(this);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Set the retaining config flag.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	////////////////////////////////////////////////////////////////////////////

	// Overrides for Activity

	/**
	 * Called to give the opportunity to an Activity to save its state before it is destroyed.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// Save the list's state.
		super.onSaveInstanceState(bundle);
		ListView listView = getListView();
		// The list state is also kept in the field, so onResume can reapply it if this instance
		// resumes without being recreated.
		listState = listView.onSaveInstanceState();
		bundle.putParcelable("listState", listState);

		// Check if any track has been marked for track info.
		if (trackInfoItem != null) {
			// The pending item is saved only when one exists; onCreate reads it back as
			// GettingTrackInfo.
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is shown and its view exists;
		// otherwise no TrackInfoScrollY entry is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// The pending spinner request and the refresh flags travel with the state, so onCreate can
		// restore the action bar.
		bundle.putBoolean("StartProgressWhenActionReady", progressShowing);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onStart() {
		
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.applyTheme(getSupportActionBar(), themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before binding, so repeated onStart calls bind only once;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindRequested) {
			// If the activity is not already bound to a started service.
			bindRequested = true;
			// Start the service, even if not playing, so we can bind as client.
			Intent intent = new Intent("com.mivorio.dev283381.app337041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, pairing with onStop, which
		// unregisters and clears it.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56359$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio56359$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}




		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio56359$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);

		}


		// Refreshes title, time and buttons in case playback changed while the activity was
		// stopped; it does nothing until the service is bound and playing this playlist.
		updatePlaybackUi();

	}

	@Override
	protected void onStop() {

		// Pass the command on to the superclass.
		super.onStop();


		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Radio56359_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// If there is a pending load task, stop it.
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}

		// If this activity is bound to the audio service, release it.
		if (serviceBound || bindRequested) {
			// Unbinding covers a bind still pending as well as a completed one, and clearing both
			// flags lets the next onStart bind again.
			unbindService(audioConnection);
			// Reset the bind request flag.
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

		// The cached title view and seek bar are dropped, so later uses find them again by id.
		trackTitleView = null;

		seekBar = null;

		// Hiding the spinner also clears the pending spinner request.
		hideRefreshProgress();

		ActivityTracker.stopSession();

	}

	@Override
	protected void onUserLeaveHint() {

		AudioService rs = this.audioService;

	}

	////////////////////////////////////////////////////////////////////////////

	// OnClickListener

	/**
	 * Called when one of the on-screen buttons is clicked.
	 */
	@Override
	public void onClick(View v) {

		// Ignore the click if it can't be matched to a button.
		if (v != null) {
			// Check which button the user clicked.
			int id = v.getId();
			// Play first gives the service this activity's playlist so it plays these tracks, then
			// sends the play action with the current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Start playing.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playback.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playback.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local playlist cursor moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					// Advance to the previous track.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Advance to the previous track.
					playlist.previous();
					BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
					if (list_adapter != null) {
						list_adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Advance to the next track.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Advance to the next track.
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
					if (list_adapter != null) {
						list_adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle shuffle mode.
				PlaylistMode mode = getPlaylistMode();
				// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					// Turn on shuffle mode.
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					// Turn off shuffle mode.
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}

			} else if (id == R.id.indicator_repeat_box) {
				// Cycle repeat mode forward.
				RepeatMode mode = PodcastPreferences.getRepeatMode(this);
				// Cycles from the stored preference: OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF, each step with a toast.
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
				}
			}
		}

	}

	final boolean isPlayingThisPlaylist() {

		// True only when the service is bound, a playlist exists, and isSamePlaylist matches it
		// with the service's playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

	}

	/**
	 * Called when an item in the context menu has been selected.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Ignore commands with item ID -1, which mean the user didn't select anything.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int position = itemId + listOffset;  // The unique ID is the list item's position.
			// Apply the menu item's identifier to the selected menu item.
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (canSetRingtone) {
						setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case 2:
					if (canSetNotificationSound) {
						setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case 3:
					if (canSetAlarmSound) {
						setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				case 4:
					if (canShare) {

						Intent intent = null;

						// Get the selected item and build an intent based on it.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);
								// formatNowPlaying gives an empty string for an item with neither
								// title nor URI; the text then falls back to the activity title.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				case 6:
					// Get the track's info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							trackInfoItem = audioItem;
							// Preparing dialog 3 starts the fetch for trackInfoItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// Download the track into the cache and then switch to it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items are cached; a bound cache service gets
						// the call directly, otherwise a DOWNLOAD intent carries the URI with
						// AUTOPLAY true, which group 12 sends as false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent cache_intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								cache_intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
								cache_intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
								startService(cache_intent);
							}
						}
					}
					handled = true;
					break;
				case 12:
					// Download the track into the cache but do not switch to it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent cache_intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								cache_intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
								cache_intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
								startService(cache_intent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancel the track's download.
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs a bound cache service; without one this group does
						// nothing.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;
				case 14:
					// Play the track.
					playTrack(position);
					handled = true;
					break;
				case 15:
					// Play the track.
					playTrack(position);
					handled = true;
					break;
				case 16:
					// Pause if playing the selected item -- must be loaded in the player.
					if ( audioService != null && playlist != null ) {
						// Groups 16 to 18 act on the service only when it is on this playlist and
						// the chosen row is the current track, so pausing row 2 while track 4
						// plays does nothing.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					// Stop if playing the selected item -- must be loaded in the player.
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							// Stop playback.
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18:
					// Reset the selected item's seek position.
					if ( audioService != null && playlist != null ) {
						// Records whether anything changed, so the list is redrawn only then; for
						// the playing item this is true even without a cache service, because the
						// service is rewound.
						boolean resetPlayingItem = false;
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							resetPlayingItem = true;
							audioService.rewind();
							// Clear the selected item's seek pos.
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
						} else {
							// For a row that is not playing, only the stored progress can be
							// cleared, which needs the cache service.
							if (audioCacheService != null) {
								// Clear the selected item's seek pos.
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
								resetPlayingItem = true;
							}
						}
						if (resetPlayingItem) {
							BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
							if (list_adapter != null) {
								list_adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Delete the track from the cache.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deleting goes straight to a bound cache service, otherwise
								// through a DELETE intent naming the URI.
								audioCacheService.deleteFromCache(audioItem.getUri());
							} else {
								Intent cache_intent = new Intent("com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								cache_intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", audioItem.getUri());
								startService(cache_intent);
							}
						}
					}
					handled = true;
					break;

			}
		}
		return handled || super.onContextItemSelected(item);

	}

	private void showRefreshProgress() {

		// With the menu item available the spinner replaces it now and nothing stays pending;
		// otherwise the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}

	}

	final void hideRefreshProgress() {
		// Clears the pending flag too, so a hidden spinner does not reappear when the menu is
		// rebuilt.
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		progressShowing = false;
	}

	private void saveListPosition() {
		// Save vertical position of list view.
		int listIndex = getListView().getFirstVisiblePosition();
		// Stores the first visible row and its top edge in pixels: row 12 scrolled 30 px out of
		// view gives listIndex 12 and listTop -30, which setSelectionFromTop in restoreList
		// reproduces.
		View item = getListView().getChildAt(0);
		int top = item == null ? 0 : item.getTop();
		// Save the list position and the state.
		SharedPreferences prefs = getPreferences(0);
		// getPreferences(0) opens this activity's private preferences, and commit writes them
		// synchronously before returning.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				// Playback state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	void restoreList(ListView l) {
		if (l != null) {
			// The adapter is created on first use with this screen's row layout and afterwards
			// only given the new playlist, so one adapter instance serves every playlist reload.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56359);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the current position.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				// Without saved values the list opens at row 0 with no offset.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}

	}

	/**
	 * Returns true if the given track has a file in the audio cache.
	 */
	boolean isTrackCached(String uri) {
		// Short-circuits, so a null or empty URI or an unbound cache service returns false without
		// touching the file system; otherwise the cache path for the URI is checked for an
		// existing file.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	private void playTrack(int trackIndex) {
		// Make the new track current.
		if (playlist != null) {
			// The current index is set before the service receives the playlist, so the service
			// and the list agree on the selected track.
			playlist.setCurrentIndex(trackIndex);
		}
		// The list adapter must already be set; the item is read from it at the same index as the
		// playlist.
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {
			// Get the audio service.
			AudioService rs = audioService;
			// Start the track and adjust the UI.
			if (rs != null) {
				rs.setPlaylist(playlist);
				rs.refresh();
				rs.setAutoPlay(false);
				Intent intent = new Intent(rs.getPlayAction(), null, this, rs.getClass());
				intent.putExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes updatePlaybackUi reload the title from the
				// service.
				trackTitleView = null;
				// Bind service if not already a client.
				if (!serviceBound) {
					// The play intent is reused for binding when the activity is not yet a client;
					// when already bound, the UI is refreshed at once.
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
	 */
	void transferPlaylistToService(Playlist updatedPlaylist) {
		// Nothing happens without a bound service or a new playlist; if the service has no
		// playlist yet, the new one is simply handed over.
		if (audioService != null && updatedPlaylist != null) {
			// Get the service's playlist.
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				// From the playlist receiver, playlist already is the new list, so this asks
				// whether the service's list differs from it.
				if (!service_playlist.matches(playlist)) {
					// The service's playlist differs from this activity's playlist.
					if (!service_playlist.isSamePlaylist(updatedPlaylist)) {
						// A service busy with an unrelated playlist is left alone, and the new
						// playlist is not handed over.
						return;
					}
					// Find the track the service is on.
					int trackIndex = service_playlist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item; otherwise that item is looked up in the new list, first by item and
					// then by URI, so a track moved from index 4 to 6 ends up current at 6.
					if (trackIndex == -1 || !AudioItem.isSame(service_playlist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							// Look up the track's position by item and by name.
							trackIndex = updatedPlaylist.indexOf(trackItem);
							if ( trackIndex == -1 ) {
								trackIndex = updatedPlaylist.indexOfUri(trackItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (updatedPlaylist.isValidIndex(trackIndex)) {
						// The track was found -- make it the current item.
						updatedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state whenever the service had a
				// playlist.
				updatedPlaylist.setPlaybackState(audioService.getState());
			}
			// Replace the service playlist with the new playlist.
			audioService.setPlaylist(updatedPlaylist);
			audioService.refresh();
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if ( statusToast == null ) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( statusToast != null ) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastText) {
		// The mode is applied to the service and the local playlist, then stored under REPEAT_MODE
		// in the AudioActivity preferences with a synchronous commit; menu callers pass null text
		// and so show no toast.
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		// Save the repeat mode.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( toastText != null && toastText.length() > 0 ) {
			showToast(toastText);
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		// The mode is applied to both the local and the service playlist, which may be different
		// objects when the service plays another list, and stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist service_playlist = null;
		if ( audioService != null ) {
			service_playlist = audioService.getPlaylist();
		}
		if (service_playlist != null) {
			service_playlist.setPlaylistMode(mode);
		}
		// Save the playlist mode.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app337041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ( toastText != null && toastText.length() > 0 ) {
			showToast(toastText);
		}
	}


	private void loadPlaylist(long expirationMillisecs) {
		// The request carries the file name and a maximum age in milliseconds; the playlist
		// receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.LOAD", null, this, Radio56359_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56359_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
		startService(intent);
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.SAVE", null, this, Radio56359_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56359_playlist.json");
		// The current playlist, possibly null, is passed as a parcelable with the same file name
		// used for loading.
		intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}


	private String formatNowPlaying(AudioItem audioItem) {

		// Builds the title followed by the non-empty artist, album and year in parentheses, then
		// the URI when it is shareable; title Morning, an empty artist, album Live and year 1999
		// give Morning (Live, 1999).
		String text = "";

		if ( audioItem != null ) {
			text = audioItem.getTitle();
			if ( text != null && text.length() > 0 ) {
				String location = audioItem.getArtist();
				String carrier = audioItem.getAlbum();
				String language = audioItem.getYear();
				boolean hasLoc = location != null && location.length() > 0;
				boolean hasCarrier = carrier != null && carrier.length() > 0;
				boolean hasLang = language != null && language.length() > 0;
				// Extra fields to add to 'Listening to'...
				if (hasLoc || hasCarrier || hasLang) {
					// This item has one or more extra fields --- build the text to display 'Listening to'.
					String extraFields = "";
					if (hasLoc) {
						extraFields = location;
						if (hasCarrier) {
							extraFields += ", " + carrier;
						}
						if (hasLang) {
							extraFields += ", " + language;
						}
					} else if (hasCarrier) {
						extraFields = carrier;
						if (hasLang) {
							extraFields += ", " + language;
						}
					} else if (hasLang) {
						extraFields = language;
					}
					text += " (" + extraFields + ")";
				}
				if ( audioItem.hasShareableUri() ) {
					text += " " + audioItem.getUri();
				}
			} else {
				// Without a title the URI alone is used, or an empty string if there is none.
				text = audioItem.getUri();
				if ( text != null && text.length() > 0 ) {
					text = audioItem.getUri();
				}
				else {
					text = "";
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string; an empty result tells callers to
		// fall back.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";

	}

	private Intent createShareIntent() {
		// It's OK if there's no current playlist.
		String playing = "";
		// The service's current track comes first: its now-playing text is used unless it is the
		// no_track message, followed by the URI when shareable.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String now_playing = audioService.getNowPlayingText();
			if ( now_playing != null && now_playing.length() > 0 && !now_playing.equals(getString(R.string.no_track)) ) {
				playing = getString(R.string.listening_to, now_playing);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if ( audioItem != null && audioItem.hasShareableUri() ) {
				if ( playing.length() > 0 ) {
					playing += " ";
				}
				playing += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without a service track, the activity's current item is formatted instead when the
			// playlist has a current index.
			AudioItem audioItem = playlist.getCurrentItem();
			playing = formatNowPlaying(audioItem);
		}
		// If 'playing' is still empty, use a shorter message with the package label.
		if (playing.length() == 0) {
			String appName = ActionBarHelper.getActivityTitle(this, themeStyle);
			playing = getString(R.string.listening_to, appName);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playing);
		return intent;
	}

	final PlaylistMode getPlaylistMode() {
		// The activity's playlist takes precedence over the service's mode, and SEQUENTIAL is the
		// default when neither exists.
		PlaylistMode mode = null;
		if ( mode == null ) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if ( audioService != null ) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private String getSoundTypeName(int type) {
		String soundTypeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				// setItemAsSound passes only the three RingtoneManager types handled above; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.action.EXPAND", null, this, Radio56359_PlaylistManager.class);
        // The playlist sent is a template with a fixed id, the current playlist mode, repeat OFF
        // and this class as owner; the extras name the resource arrays for files, titles,
        // descriptions and types and ask for a save after expanding.
        Playlist builder_playlist = new PlaylistBuilder(this)
                .setId("Radio56359/radio_playlist_337041_283381_56359")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();
        if ( builder_playlist != null ) {
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", builder_playlist);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56359_track_files);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56359_track_titles);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56359_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56359_track_types);
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56359_playlist.json");
            intent.putExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner runs until PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING,
            // reaches the playlist receiver.
            showRefreshProgress();
        } else {
            // When no template is built, the current playlist is shown again instead.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreList(getListView());
        }
    }

	private void setItemAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		// Needs mounted external storage, a playlist, a valid index and a non-live item; each
		// failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// The track is a live stream.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isGsmAvailable = true;
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null) {
							// A phone type of NONE means the device has no telephony; there only
							// ringtones are refused, so an alarm sound can still be set but a
							// ringtone shows the Wi-Fi toast.
							if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								isGsmAvailable = false;
							}
						}
						// Check to see if the device is on wi-fi only -- if so, disallow ringtone selection.
						if (isGsmAvailable || (type != RingtoneManager.TYPE_RINGTONE)) {
							// Do the save operation in a service.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, playlist folder and sound type go to SetRingtoneService,
							// whose broadcasts reach SetRingtoneReceiver.
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	final void updatePlaybackUi() {

		// Does nothing unless the bound service is playing this activity's playlist.
		if ( audioService != null && isPlayingThisPlaylist() ) {

			if ( audioService.hasCurrentTrack() ) {
				// Update the track title and times.
				if ( trackTitleView == null ) {
					// The title comes from the service only when no title view is cached, as after
					// playTrack or onStop.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 shows 0:00.
				if ( pos != -1 ) {
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					setCurrentTime("0:00");
				}
				if ( audioService.isPlaying() && timeCurrentView != null ) {
					// The position updater is scheduled one second ahead only while the service is
					// playing.
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());

		}

	}

	void setTrackTitle(String text) {
		// statusText is updated even if the view cannot be found, so saved state and the receivers
		// see the latest title.
		statusText = text;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Show buttons for player.
		boolean visible = isPlaying && isPlayingThisPlaylist();
		// Pause is shown only when the caller says playing and the service plays this playlist;
		// otherwise play is shown, so playback of another playlist leaves the play button visible.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Play controls
		ViewStub controls_stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is swapped for the radio_controls layout; an inflated id of -1 keeps
		// the ids defined in that layout, which the findViewById lookups below depend on.
		if (controls_stub != null) {
			controls_stub.setLayoutResource(R.layout.radio_controls);
			controls_stub.setInflatedId(-1);
			if(controls_stub.inflate() == null){
				controls_stub.setVisibility(View.GONE);
			}
		}

		// Установка клика на кнопку
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Play, pause and stop route their clicks to onClick.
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

		// themeStyle is resolved once per instance and applied to the action bar here and again in
		// onStart.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}

		// Выбор фона теулбара
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeStyle);
		}
		
		// Get the list view and register it for the context menu.
		ListView listView = getListView();
		// Registering the list enables the per-track context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// An ARGB colour whose alpha byte is 0x7F, about half opaque.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Track info, title and refresh flags saved by onSaveInstanceState are restored before the
		// playlist is set up.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Determine what kind of expansion to support.
		if (Radio56359_PlaylistManager.isLoading(this) == false) {
			// The expansion service is not currently running.

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56359_track_types, R.array.Radio56359_track_files);

			// When the manager is not loading, expandability comes from the track type and file
			// arrays; an expandable playlist is loaded from the saved file and gets the refresh
			// action.
			if (playlistExpandable) {

				needRefresh = true;
				// A pending track-info request asks for a maximum age of 0; otherwise the saved
				// playlist may be up to 86,400,000 ms (24 hours) old.
				long maxAge = showingTrackInfo || trackInfoItem != null ? 0 : 86400000L;
				loadPlaylist(maxAge);

			} else {

				// A non-expandable playlist is built directly from the resource arrays and shown
				// at once, without the manager.
				playlist = new PlaylistBuilder(this)
						.setId("Radio56359/radio_playlist_337041_283381_56359")
						.addTracks(this, R.array.Radio56359_track_files, R.array.Radio56359_track_titles, R.array.Radio56359_track_descriptions, R.array.Radio56359_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();

				restoreList(listView);

			}

		} else {
			// The expansion service is already running -- don't reload the list.
			if (savedInstanceState == null) {
				// Determine if the playlist is expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56359_track_types, R.array.Radio56359_track_files);
				// While the manager is still loading no new request is made; only a fresh start
				// recomputes expandability, and a running expansion shows the spinner.
				needRefresh = playlistExpandable;
			}
			if (Radio56359_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);

		AppHelper.init(this);
	}

}
