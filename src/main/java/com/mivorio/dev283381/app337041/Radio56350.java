/*
 * Drives a radio playlist screen: a list of tracks from string-array resources with play, pause,
 * stop, previous and next controls, a track-info dialog, per-row context actions and sharing. For
 * expandable tracks, the playlist comes from a manager service that loads a saved JSON file or
 * expands and saves a fresh list; its answers return through a receiver that replaces the playlist
 * field. Playback runs in a bound audio service. onStart binds it and registers three receivers;
 * onStop saves, unbinds and unregisters them. Package fields such as playlist, audioService,
 * statusText and seekBar are shared with those receivers and helper classes, which call back into
 * methods like setTrackTitle and refreshNowPlaying.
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
import android.os.Build;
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

public class Radio56350 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it in every time it is shown.
	 */
	private static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context items are added with one of these as the group id and the row's list position as the
	 * item id. onContextItemSelected switches on the group and adds trackOffset to the id.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ADD_TO_CACHE_LISTEN = 11;
	private static final int CONTEXT_MENU_ADD_TO_CACHE_SAVED = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_LISTEN = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_ADD_TO_CACHE = 18;
	private static final int CONTEXT_MENU_CLEAR_FROM_CACHE = 19;

	/**
	 * -1 means the theme is not yet resolved; onCreate asks ActionBarHelper only while the value
	 * is still -1.
	 */
	int themeColor = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;
	/**
	 * Track-info state survives recreation through onSaveInstanceState. The text fields feed
	 * onPrepareDialog, and a non-null trackInfoItem marks the item whose lookup was requested.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	private Toast toast = null;

	/**
	 * serviceConnecting covers the gap between bindService and the connection callback. Because of
	 * it, onStart does not bind twice, and onStop unbinds even before the connection arrives.
	 */
	boolean serviceBound = false;
	private boolean serviceConnecting = false;

	/**
	 * The ringtone, notification, alarm and share context entries are added and handled only while
	 * the matching flag is true. shareProviderEnabled decides whether the options menu keeps a
	 * share item backed by an action provider.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	private boolean configChanging;

	/**
	 * playlistExpandable marks a playlist that must come from the manager service. refreshNeeded
	 * keeps the refresh action in the menu. progressVisible holds a progress request made before
	 * the menu item existed.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean progressVisible;
	/**
	 * Holds the last text given to setTrackTitle. It is saved across recreation, and the receivers
	 * compare it with the no-track string.
	 */
	String statusText;
	private MenuItem refreshItem;
	private AltRadioCacheSyncTask backgroundTask;
	/**
	 * List scroll state from onRestoreInstanceState, applied once in the next onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indexes; it stays 0 here, so list and playlist
	 * positions match.
	 */
	private int trackOffset;

	// Playlist and service management
	Playlist playlist;
	/**
	 * Null until the audio service is bound and set to null again in onDestroy, so the methods
	 * here test it before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean serviceReady;
	TrackInfoTask loadTask;

	boolean pendingLoad = false;

	/**
	 * Created with the activity on the main thread and used to post track-info results and errors
	 * back to the UI.
	 */
	private final Handler handler = new Handler();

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
	protected void onDestroy() {
		// Cancels any running track-info task and drops the service and album-art references, so
		// the destroyed activity's views and drawables are not held.
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (mediaTask != null)
		{
			mediaTask.cancel(true);
			mediaTask = null;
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
	 * Task that is reading track info for the dialog; onPrepareDialog sets it and onDestroy
	 * cancels it.
	 */
	TrackInfoTask mediaTask;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			dlg = DialogFactory.create(this);
			break;
		// The info dialog inflates trackInfoView once and keeps it, so that onPrepareDialog and
		// onSaveInstanceState can reach its child views later.
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new AltRadioLoadOkListener(this))
				.setOnCancelListener(new AltRadioLoadCancelListener(this));
				dlg = builder.create();
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				// An indeterminate spinner shown during the lookup; cancelling it goes to
				// AltRadioLoadTaskCancelListener.
				final ProgressDialog d = new ProgressDialog(this);
				dlg = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new AltRadioLoadTaskCancelListener(this));
			}
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only after a lookup has finished (showingTrackInfo) and while the
			// view exists. Each optional section follows one pattern: a non-empty value shows its
			// heading, divider and text, and a null or empty value hides all three with GONE so no
			// blank row takes space.
			if ((showingTrackInfo)&&
					(trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(
						R.id.title_text);

				if (titleText != null) {
					// Unlike the other sections, a missing title shows the track_has_no_title text
					// instead of hiding, so the title line is always present.
					if ((trackInfoTitle != null)&&
							(trackInfoTitle.length() > 0))
						titleText.setText(trackInfoTitle);
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(
						R.id.artist_text);

				if ((trackInfoArtist != null)&&
						(trackInfoArtist.length() > 0)) {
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

				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(
						R.id.album_text);

				if ((trackInfoAlbum != null)&&
						(trackInfoAlbum.length() > 0)) {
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

				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(
						R.id.year_text);

				if ((trackInfoYear != null)&&
						(trackInfoYear.length() > 0)) {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)&&
						(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(
						R.id.description_text);

				if ((trackInfoDescription != null)&&
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);	
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted instead of done now, so it runs after the pending
						// layout of the newly set description.
						ScrollView scroller = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scroller != null) {
							AltRadioScrollRunnable scrolling = new AltRadioScrollRunnable(this, scroller);
							scroller.post(scrolling);
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);	
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}

			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The lookup starts in onPrepareDialog, so each showDialog(DIALOG_GET_TRACK_INFO)
			// starts a new task for trackInfoItem. Live streams go through DownloadTask2 on the
			// URI. Other tracks are read by AssetLoadTask from an asset descriptor, or by FileTask
			// from the URI.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.getType().isLiveStream())
				{
					trackInfoItem = item;
					RadioStreamInfoCallback2 callback = new RadioStreamInfoCallback2(this, item);
					DownloadTask2 task = new DownloadTask2(callback);
					mediaTask = task;
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;
					RadioTrackTagCallback callback = new RadioTrackTagCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						mediaTask = task;
						try {
							String assetURI = item.getUri();
							// Assets sit under the playlist's folder when it has one: folder
							// "tracks" and URI "a.mp3" open "tracks/a.mp3". A null or empty folder
							// leaves the URI as it is.
							final String assetFolder = playlist != null ? playlist.getFolder() : null;
							if ((assetFolder != null)&&("".equals(assetFolder) == false)) {
								assetURI = assetFolder + "/" + assetURI;
							}
							final AssetFileDescriptor asset = getAssets().openFd(assetURI);
							task.execute(asset);
						} catch (IOException e) {
							// If the asset cannot be opened, the task never runs. The task and
							// item are cleared, and the updater is posted with the item instead.
							e.printStackTrace();
							mediaTask = null;
							this.trackInfoItem = null;

							if (handler != null)
								handler.post(new AltRadioTrackInfoUpdater(this, item));
						}
					} else {
						FileTask task = new FileTask(callback);
						mediaTask = task;
						task.execute(item.getUri()); 
					}
				}
			} else if (handler != null) {
				// With no item to look up, an error toast is posted instead of starting a task.
				handler.post(new AltRadioTrackInfoErrorToast(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the provider, the share item holds an intent built now for the current track.
		// Otherwise the share item is removed from the menu.
		if (shareProviderEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for expandable playlists. A progress request that arrived
		// before the menu existed (progressVisible) is replayed now that refreshItem is known.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressVisible)
				showProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		// Each case sets retValue, and false passes the item on to ActionBarHelper and then the
		// superclass. The shuffle cases return false even though they act, so those handlers see
		// them as well.
		final int id = item.getItemId();

		switch (id) {
		case R.id.stop:
			retValue = true;

			final AudioService service = audioService;
			if (service != null)
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			break;

		case R.id.refresh:
			retValue = true;

			// The position is stored first because the expanded playlist rebinds the adapter, and
			// bindListAdapter scrolls back to the stored position.
			saveListPosition();

			expandPlaylist();
			break;

		case R.id.share:
		{
			retValue = true;
			startActivity(buildShareIntent());
		}
		break;

		case R.id.shuffle_mode_on:
			retValue = false;
			applyPlaylistMode(PlaylistMode.SHUFFLE,	null);
			break;

		case R.id.shuffle_mode_off:
			retValue = false;
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item falls through to the other
			// handlers.
			if (playlist != null) {
				retValue = true;
				applyRepeatMode(RepeatMode.OFF,
						null);
			} else
				retValue = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				retValue = true;
				applyRepeatMode(RepeatMode.ONE_TRACK,
						null);
			} else
				retValue = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				retValue = true;
				applyRepeatMode(RepeatMode.ALL_TRACKS,
						null);
			} else
				retValue = false;
			break;

		case R.id.goto_current_track:
			retValue = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			retValue = false;
			break;
		}

		return retValue || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retValue;
		final int itemId = item.getItemId();
		// Rows added by onCreateContextMenu carry their list position as the item id. An id of -1
		// goes straight to the superclass.
		if (itemId != -1)
		{
			final int position = trackOffset + itemId;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if ((playlist != null)&&
						(cacheService != null)) {
					final AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null)
						cacheService.cancelDownload(cacheItem.getUri());
				}
				break;

			case CONTEXT_MENU_ADD_TO_CACHE_LISTEN:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(position);
					// Only downloadable, non-live items are cached. With the cache service bound
					// the call is direct; otherwise the same request goes out as a DOWNLOAD intent
					// carrying the URI and an autoplay flag, which is true here and false in the
					// saved variant below.
					if ((cacheItem != null)&&
							(cacheItem.isDownloadable())&&
							(cacheItem.getType().isLiveStream() == false)) {
						if (cacheService != null)
							cacheService.startDownload(cacheItem.getUri(), false, true);
						else
						{
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", cacheItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_ADD_TO_CACHE_SAVED:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(position);
					if ((cacheItem != null)&&
							(cacheItem.isDownloadable())&&
							(cacheItem.getType().isLiveStream() == false)) {
						if (cacheService != null)
							cacheService.startDownload(cacheItem.getUri(), false, false);
						else
						{
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", cacheItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_CLEAR_FROM_CACHE:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(position);
					// Clearing has no type check, so any existing item is passed on for deletion,
					// directly or through a DELETE intent.
					if (cacheItem != null) {
						if (cacheService != null)
							cacheService.deleteFromCache(cacheItem.getUri());
						else
						{
							Intent intent = new Intent(
									"com.mivorio.dev283381.app337041.AudioCache.action.DELETE", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", cacheItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						// The item must be stored before showDialog, because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = infoItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String messageText = describeTrack(shareItem);

							// describeTrack is empty only for an item with neither title nor URI;
							// the text then falls back to listening to the screen title.
							if (messageText.length() == 0)
								messageText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

					if (intent != null)
						startActivity(intent);
				}
				break;

			case CONTEXT_MENU_LISTEN:
				playTrack(position);
				break;
				
			case CONTEXT_MENU_PLAY:
			    playTrack(position);
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. Autoplay is switched off and the service refreshed before
				// the action intent is sent.
				if ((audioService != null)&&
						(playlist != null)&&
						playlist.isSamePlaylist(audioService.getPlaylist())&&
						playlist.isCurrentIndex(position))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);

					Intent i = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(i);
				}
				break;

			case CONTEXT_MENU_STOP:
				if ((audioService != null)&&
						(playlist != null)&&
						playlist.isSamePlaylist(audioService.getPlaylist())&&
						playlist.isCurrentIndex(position))
				{
		    		audioService.refresh();
		    		audioService.setAutoPlay(false);

		    		Intent i = new Intent(audioService.getStopAction(), null, 
		    				this, audioService.getClass());
		    		startService(i);
				}
				break;

			case CONTEXT_MENU_ADD_TO_CACHE:
                // Resets the row's stored progress to 0. For the row the service is playing, it
                // also rewinds playback. The list is redrawn only when something changed, and
                // nothing changes without a cache service unless the row is the playing one.
                if ((audioService != null)&&
                        (playlist != null))
                {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(position))
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.rewind();

	                    if (cacheService != null)
		                    cacheService.setProgress(playlist.getItemUri(position), 0);

                    	changed = true;
                    }
                    else if (cacheService != null) {
	                    cacheService.setProgress(playlist.getItemUri(position), 0);
	                    changed = true;
	                }
                    else
                        changed = false;

                    if (changed)
                    {
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

			default:
				// Unknown groups return the superclass result directly instead of true.
				return super.onContextItemSelected(item);
			}

			retValue = true;
		}
		else
		    retValue = super.onContextItemSelected(item);
		return retValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final boolean restoringTrackInfo;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls come from a ViewStub inflated with radio_controls; setInflatedId(-1) leaves
		// the inflated view with its own id.
		final ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls); 
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(-1);
			
			final View radioController = playerStub.inflate();
			
			if (radioController == null) {
				playerStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while they are not yet cached; updatePlayButtons uses the
		// same lazy lookup.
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

		if (themeColor == -1)
			themeColor = ActionBarHelper.getThemeStyle(this);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);

			ActionBarHelper.applyTheme(actionBar, themeColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		final View background = 
			findViewById(R.id.background_frosting);
		if (background != null)
		{
			background.setBackgroundColor(0x7F333333);
		}

		// A pending lookup (GettingTrackInfo) or an open info dialog counts as restoring track
		// info, and that sets the load's age limit to 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		// While the manager is still loading or expanding, no new request is sent, because its
		// answer will arrive through the playlist receiver. Otherwise an expandable playlist is
		// loaded from its saved file, and a fixed one is built here from the resource arrays.
		final boolean downloading = 
			Radio56350_PlaylistManager.isLoadingOrExpanding(this);
		if (downloading == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56350_track_types,
					R.array.Radio56350_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Accept a saved playlist up to one day old unless track info is being restored
				final long autoloadRate = (showingTrackInfo == false)&&(restoringTrackInfo == false) ? 86400000L : 0L;
				requestPlaylistLoad(autoloadRate);
			} else {
				playlist = new PlaylistBuilder(this)
				.setId("Radio56350/radio_playlist_337041_283381_56350")
				.addTracks(this, 
						R.array.Radio56350_track_files,
						R.array.Radio56350_track_titles,
						R.array.Radio56350_track_descriptions,
						R.array.Radio56350_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				
				bindListAdapter(listView);
			}
		} else {
			// A fresh start during loading still needs the expandable flags, which on recreation
			// come from the saved state instead.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = 
					Playlist.isExpandable(this,
							R.array.Radio56350_track_types,
							R.array.Radio56350_track_files);
			}

			// Only expansion shows the spinner; a load in progress shows nothing.
			if (Radio56350_PlaylistManager.isExpanding(this))
				showProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		AppHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The item id passed to menu.add is info.position, not the playlist index, because
		// onContextItemSelected adds trackOffset back.
		final int position = info.position + trackOffset;

		if ((playlist != null)&&
				(playlist.isValidIndex(position))) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int actualPosition = trackOffset + position;

		// Only a negative offset could make the index negative, and such rows are skipped.
		if (actualPosition >= 0) {
			playTrack(actualPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved state is applied once and cleared, so a plain resume without recreation keeps
		// the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		super.onPause();
		// The list position is stored on every pause so bindListAdapter can return to it when the
		// playlist is rebound.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on screen, an expandable playlist is refreshed: an expanded list is expanded again,
		// and a saved one is loaded if it is at most one day (86400000 ms) old.
		if (playlistExpandable)	{
			ActivityTracker.restartSession();

			PlaylistStatus playlistStatus = Radio56350_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// listState is kept in the field as well as the bundle; onResume clears it after use.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is up; otherwise nothing is saved
		// and onCreate reads back 0.
		if ((showingTrackInfo)&&
				(trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound, not started, here; the flags make this happen once until onStop
		// clears them.
		if ((serviceBound == false)&&
				(serviceConnecting == false))
		{
			serviceConnecting = true;
			Intent intent = new Intent(
					"com.mivorio.dev283381.app337041.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection,   
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only after onStop has cleared it, so a repeated
		// onStart never registers one twice.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
			"com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
			"com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED");
			audioFilter.addAction(
			"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED");
			audioFilter.addAction(
			"com.mivorio.dev283381.app337041.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio56350$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerAppReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56350$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio56350$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, playlistFilter);
		}

		// Syncs the controls with the service; this has no effect until the service is bound and
		// playing this playlist.
		refreshNowPlaying();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On TIRAMISU and later, dynamically registered receivers must state whether other apps
		// may reach them; these take only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		final boolean expandable = playlistExpandable;

		// A save is skipped while the manager is already saving or expanding, because expanding
		// saves on its own.
		if ((expandable)&&
				(Radio56350_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// Unbinding also covers a bind that is still connecting, and then both flags are reset for
		// the next onStart.
		if ((serviceBound)||(serviceConnecting)) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so later calls look them up again. hideProgress also clears
		// any pending progress request.
		trackTitleView = null;
		seekBar = null;
		hideProgress();

		ActivityTracker.stopSession();
	}

	/**
	 * True only when the service is bound and its playlist is this screen's, as judged by
	 * isSamePlaylist.
	 */
	final boolean isPlaylistPlaying() {
		return 
			(audioService != null)&&
			(playlist != null)&&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	final void expandPlaylist() {
		// Builds a playlist with this screen's id and modes but no tracks added, and sends it with
		// the resource array ids to the manager. The manager is asked to save after expanding, and
		// the spinner stays up until PLAYLIST_EXPANDED or an ERROR status of ERROR_EXPANDING
		// arrives.
		final Intent request = new Intent(
				"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.action.EXPAND",
				null, this, Radio56350_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this).setId(
				"Radio56350/radio_playlist_337041_283381_56350");

		final Playlist newPlaylist = builder
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(this.getClass().getName())
		.build();

		if (newPlaylist != null) {
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", newPlaylist);
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56350_track_files);
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56350_track_titles);
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56350_track_descriptions);
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56350_track_types);
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56350_playlist.json");
			request.putExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(request);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			final ListView listView = getListView();
			bindListAdapter(listView);
		}
	}

	/**
	 * The mode comes from the screen's playlist, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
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
	 * Sets the mode on both the screen's and the service's playlist, since they can be separate
	 * objects. It then stores the mode's name under PLAYLIST_MODE in the AudioActivity
	 * preferences.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);

		final AudioService service = audioService;
		final Playlist active = service != null? service.getPlaylist() : null;

		if (active != null)
			active.setPlaylistMode(mode);

		SharedPreferences settings = 
		getSharedPreferences(
				"com.mivorio.dev283381.app337041.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null)&&
				(message.length() > 0))
			showToast(message);
	}

	/**
	 * Same pattern as applyPlaylistMode, with the name stored under REPEAT_MODE and the service
	 * told directly.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences settings = 
			getSharedPreferences(
					"com.mivorio.dev283381.app337041.AudioActivity",
					MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null)&&
				(message.length() > 0))
			showToast(message);
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private void showToast(String text) {
	    if ((text != null)&&(text.length() > 0)) {
	        if (toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null)
	        {
	            toast.setText(text);
	            toast.show();
	        }
	    }
	}

	/**
	 * The index is set on the playlist, and the service gets this playlist and a play intent with
	 * the index. The item lookup goes through the list adapter, so trackIndex must be a valid
	 * adapter position. If the service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		final AudioService service = audioService;
		if ((item != null)&&(service != null)) {
			service.setPlaylist(playlist);
			service.refresh();
			service.setAutoPlay(false);

			Intent i = new Intent(service.getPlayAction(), null, 
					this, service.getClass());
			i.putExtra(
			"com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex);
			startService(i);

			// Clearing trackTitleView makes the next refreshNowPlaying write the title again,
			// because it sets the title only while that view is unresolved.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceConnecting = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshNowPlaying();
		}
	}

	private ServiceConnection audioConnection = new RadioAudioServiceConnection(this);

	private Radio56350$AudioServiceReceiver audioReceiver;

	private Radio56350$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtones a phone radio. Only then are the item, its folder and the type sent to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()) == false) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item != null) {
				if (item.getType().isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
									Toast.LENGTH_LONG).show();
				} else {
					final TelephonyManager telephonyManager = 
						(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as cellular, so only a device reporting
					// PHONE_TYPE_NONE is refused, and only for the ringtone type.
					boolean isCellular = telephonyManager != null? telephonyManager.getPhoneType() 
							!= TelephonyManager.PHONE_TYPE_NONE : true;
							if ((isCellular == false)&&
									(type == RingtoneManager.TYPE_RINGTONE)) {
								Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
							} else {
								Intent intent = new Intent(this, 
										SetRingtoneService.class);
								intent.putExtra(
										"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item);
								intent.putExtra(
										"com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", 
										playlist.getFolder());
								intent.putExtra(
										"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", type);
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
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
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

	private ServiceConnection cacheConnection = new RadioCacheServiceConnection(this);

	/**
	 * Creates the adapter on the first call and later only swaps in the playlist. It then scrolls
	 * to the row and pixel offset stored by saveListPosition, defaulting to the top.
	 */
	void bindListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist,
						R.layout.audio_list_row_radio56350);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * A URI counts as cached only while the cache service is bound and a file exists at its cache
	 * path; a null or empty URI is never cached.
	 */
	boolean isCached(String uri) {
		return (cacheService != null)&&(uri != null)&&(uri.length() > 0)
				&&new File(cacheService.getFilePath(uri)).exists();
	}

	// Makes the active playlist of the audio service follow the given playlist
	void syncWithActivePlaylist(Playlist newPlaylist) {
		// If the service's playlist differs from the screen's field and is not the same list as
		// newPlaylist, nothing changes. If it differs but is the same list, the active index is
		// kept unless it is -1 or holds another item than the service plays. In that case the
		// played item is searched in newPlaylist by item, then by URI; a result not valid there is
		// not applied.
		if ((audioService != null)&&
				(newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				if (activePlaylist.matches(playlist) == false) {
					if (activePlaylist.isSamePlaylist(newPlaylist) == false)
						return;

					int position = activePlaylist.getCurrentIndex();
					if ((position == -1)||
							(AudioItem.isSame(
									activePlaylist.getItem(position),
									audioService.getCurrentItem()) == false)) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							position = newPlaylist.indexOf(track);
							if (position == -1)
								position = newPlaylist.indexOfUri(track.getUri());
						} else
							position = -1;
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The playback state is copied whenever the service has a playlist, so the list
				// shows the service's state.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			// newPlaylist is installed even when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * ticker blinks the time through RadioIndicatorBlinker while paused; progressUpdater is posted
	 * by refreshNowPlaying with a PROGRESS_UPDATE_INTERNAL delay of 1000 ms.
	 */
	ProgressController ticker = new ProgressController(
			new RadioIndicatorBlinker(this));

	private static final long PROGRESS_UPDATE_INTERNAL = 1000;

	Runnable progressUpdater = new RadioProgressUpdater2(this);

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				final AudioService service = audioService;
				if (service != null) {
					// Play always hands the screen's playlist to the service first, then starts
					// from the current index, or 0 without a playlist.
					service.setPlaylist(playlist);
					service.refresh();

					Intent i = new Intent(service.getPlayAction(), null, 
							this, service.getClass());
					int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
					i.putExtra(
					"com.mivorio.dev283381.app337041.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			} else if (id == R.id.pause) {
				final AudioService service = audioService;
				if (service != null) {
					final Intent i = new Intent(service.getPauseAction(), null, 
							this, service.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				final AudioService service = audioService;
				if (service != null)
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			} else if (id == R.id.prev) {
				// While this playlist is playing, previous and next go to the service; otherwise
				// only the playlist's current index moves, and the list is redrawn to show it.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles on the current mode; any mode other than SEQUENTIAL turns it
				// off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	            else
	                applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			} else if (id == R.id.indicator_repeat_box) {
			    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			    // naming the new mode.
			    RepeatMode mode = PodcastPreferences.getRepeatMode(this);
                switch (mode) {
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

	void updatePlayButtons(boolean useStop) {
		// The pause-shown, play-hidden layout is used only when asked for and this screen's
		// playlist is the playing one; true while another playlist plays still shows play.
		useStop = useStop ? isPlaylistPlaying() : false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play); 
		}
		if (playButton != null) {
			if (useStop)
				playButton.setVisibility(View.GONE);
			else
			    playButton.setVisibility(View.VISIBLE);    
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause); 
		}		
		if (pauseButton != null) {
			if (useStop)
				pauseButton.setVisibility(View.VISIBLE);
			else
			    pauseButton.setVisibility(View.GONE);
		}

	}

	void setTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Stops the blinking and leaves the time visible. Until setTimeText has found currentTimeView,
	 * it does nothing.
	 */
	void showCurrentTime() {
		if ((ticker != null)&&(currentTimeView != null)) {
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void blinkCurrentTime() {
		if (ticker != null)
			ticker.start();
	}

	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	final void refreshNowPlaying() {
		// Only this screen's playing playlist updates the controls. A position of -1 shows 0:00,
		// and while playing the updater is posted one second later.
		if ((audioService != null)&&(isPlaylistPlaying())) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if ((audioService.isPlaying())&&(currentTimeView != null))
					currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERNAL);
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private ImageView albumArtView;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView currentTimeView;
	private ImageButton playButton;

	private ImageButton pauseButton;
    private ImageButton stopButton;

    void setTrackTitle(String titleText)
    {
        // statusText is updated even when the view is missing, so the title survives recreation
        // through onSaveInstanceState.
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

	final void savePlaylist()
	{
		// Writes the playlist through the manager to the same JSON file that requestPlaylistLoad
		// reads.
		final Intent request = new Intent(
				"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.action.SAVE",
				null, this, Radio56350_PlaylistManager.class);
		request.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56350_playlist.json");
		request.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST", playlist);

		startService(request);
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// maxAgeMillis is the age limit passed to the manager for the saved file: onRestart passes
		// one day, and onCreate passes one day or 0.
		final Intent request = new Intent(
				"com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.action.LOAD",
				null, this, Radio56350_PlaylistManager.class);
		request.putExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.FILENAME", "Radio56350_playlist.json");

		request.putExtra(
		"com.mivorio.dev283381.app337041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(request);
	}

	private Radio56350$PlaylistManagerReceiver playlistReceiver;

	private void saveListPosition() {
		final ListView listView = getListView();

		// Stores the first visible row and its pixel top, which is 0 for an empty list, along with
		// the playback state name and current index.
		final int savedPosition = listView.getFirstVisiblePosition();
		final View positionView = listView.getChildAt(0);
		int savedTop = positionView != null? positionView.getTop() : 0;

		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", savedPosition);
				editor.putInt("listTop", savedTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void showProgress() {
		// With the refresh item present the spinner goes in now; otherwise the request waits in
		// progressVisible until onCreateOptionsMenu replays it.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressVisible = false;
	}

	/**
	 * Formats the track as "Title (Artist, Album, Year)" and leaves out missing parts. For
	 * example, title "Song", album "LP" and year "1999" with no artist give "Song (LP, 1999)".
	 * Without a title, the URI is used alone. A non-empty result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(final AudioItem item)
	{
		String titleText = "";

		if (item != null) {
			titleText = item.getTitle();
			if ((titleText != null)&&
					(titleText.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null)&&(artist.length() > 0);
				boolean hasAlbum = (album != null)&&(album.length() > 0);
				boolean hasYear = (year != null)&&(year.length() > 0);
				
				if ((hasArtist)||(hasAlbum)||(hasYear)) {
					titleText = titleText + " (";
					if (hasArtist) {
						titleText = titleText + artist;
						if (hasAlbum) {
							titleText = titleText + ", " + album;
							if (hasYear) {
								titleText = titleText + ", " + year;
							}
						} else if (hasYear)
							titleText = titleText + ", " + year;
					} else if (hasAlbum) {
						titleText = titleText + album;
						if (hasYear)
							titleText = titleText + ", " + year;
					} else if (hasYear) {
						titleText = titleText + year;
					}
					titleText = titleText + ")";
				}
				// With a title, a shareable URI is appended after one space, as in "Song (LP,
				// 1999) uri"; without a title the URI is used whether shareable or not.
				if (item.hasShareableUri()) {
					if (titleText.length() > 0)
						titleText += " ";
					titleText += item.getUri();
				}
			}
			else
			{
				String url = item.getUri();
				if ((url != null)&&
						(url.length() > 0))
					titleText = item.getUri();
				else
					titleText = "";
			}
		}

		if (titleText.length() > 0)
			titleText = getString(R.string.listening_to, titleText);
		return titleText;
	}

	private Intent buildShareIntent()
	{
		// Prefers what the service is playing: its now-playing text, unless it is the no-track
		// message, plus a shareable URI. Without a current track, it describes the playlist's
		// current item. With nothing at all, it falls back to listening to the screen title.
		String messageText = "";

		if ((audioService != null)&&(audioService.hasCurrentTrack()))
		{
			String statusText = audioService.getNowPlayingText();
			if ((statusText != null)&&
					(statusText.length() > 0)&&
					(statusText.equals(getString(R.string.no_track)) == false))
				messageText = getString(R.string.listening_to, statusText);

			AudioItem item = audioService.getCurrentItem();
			if ((item != null)&&(item.hasShareableUri())) {
				if (messageText.length() > 0)
					messageText += " ";
				messageText += item.getUri();
			}
		}
		else if ((playlist != null)&&
				(playlist.getCurrentIndex() != -1))
		{
			messageText = describeTrack(playlist.getCurrentItem());
		}		

		if (messageText.length() == 0)
			messageText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeColor));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, messageText);

		return intent;
	}
}
