/*
 * Handles the playlist manager's broadcasts for the Radio56363 activity. A loaded or expanded
 * playlist arrives as a Parcelable extra and replaces the activity's playlist. It takes the saved
 * repeat mode and the activity's current playlist mode, is synced into the audio service, and the
 * list is rebound. PLAYLIST_NOT_LOADED starts an expansion through expandPlaylist, whose result
 * comes back here as PLAYLIST_EXPANDED. Expansion results and expansion errors take down the
 * refresh progress indicator. The activity registers this receiver in onStart and unregisters it
 * in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56363$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56363 activity;
	
	public Radio56363$PlaylistManagerReceiver(Radio56363 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed before activity.playlist is replaced, so this compares the service with the
			// old playlist: true when the service has no playlist or holds the same one.
			boolean loadedForPlaying = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist));
			
			// Loaded playlists start with the saved repeat mode and the mode returned by
			// currentPlaylistMode().
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode mode = activity.currentPlaylistMode();
			
			Playlist newPlaylist = intent.getParcelableExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			
			if (newPlaylist != null) {
				// The new playlist then gets the mode values read above, so the settings survive
				// the reload.
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				// syncServicePlaylist can return early without handing the playlist to the
				// service, so the loadedForPlaying block below still hands it over when the
				// service was idle or on the same playlist.
				Radio56363.syncServicePlaylist(activity, activity.playlist);
				Radio56363.refreshList(activity, activity.getListView());
				// A loaded playlist is written straight back to the manager's file.
				activity.savePlaylist();
				
				if (loadedForPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Radio56363.showsSeekBar();
				Radio56363.showsElapsedTime();
				activity.refreshPlaybackUi();
				
				// When the service holds this playlist paused, the time display goes into its
				// paused mode, as a Paused state broadcast would do.
				if (activity.audioService != null && activity.isPlaylistPlaying()
						&& activity.audioService.getState()
						== PlaybackState.Paused) {
					Radio56363.pauseTimeDisplay(activity);
				}
				
				Radio56363.usesAudioCache();
			}
		} else if ("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No usable saved playlist exists, so the activity rebuilds one through the manager's
			// expand action.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Same check as for a loaded playlist, made before the playlist is replaced. No save
			// request follows, because expandPlaylist already asks the manager to save after
			// expanding.
			boolean loadedForPlaying = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist));
			
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode mode = activity.currentPlaylistMode();
			
			Playlist newPlaylist = intent.getParcelableExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				Radio56363.syncServicePlaylist(activity, activity.playlist);
				Radio56363.refreshList(activity, activity.getListView());
				
				if (loadedForPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Radio56363.usesAudioCache();
			}
			
			// Runs even when the intent carries no playlist, so the spinner always stops once an
			// expansion reports back.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Do nothing
		} else if ("com.mivorio.dev283381.app337041.Radio56363.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String status = intent.getStringExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			
			// Only ERROR_EXPANDING has an effect; an unknown status name returns quietly, and
			// other statuses are ignored.
			if (status != null) {
				PlaylistStatus statusCode;
				
				try {
					statusCode = PlaylistStatus.valueOf(
							status);
				} catch (IllegalArgumentException e) {
					return;
				}
				
				switch (statusCode) {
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
