/*
 * Handles broadcasts from the playlist manager service for Radio56347. A loaded or expanded
 * playlist replaces the activity's playlist field and gets the saved repeat mode and the current
 * playlist mode. It is then pushed into the audio service through syncServicePlaylist and shown in
 * the list. A missing saved playlist starts an expansion, and a finished or failed expansion
 * removes the refresh spinner. The receiver reads and writes the activity's fields directly, so it
 * must run on the activity's main thread, as registerReceiver delivers by default.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56347$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56347 owner;

	public Radio56347$PlaylistManagerReceiver(Radio56347 activity) {
		super();
		this.owner = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// This is computed before owner.playlist is replaced because it compares the service's
			// list with the old playlist. It is true when the service has no playlist or holds
			// this one.
			boolean wasPlayingPlaylist = false;
			if (owner.audioService != null) {
				if (owner.audioService.getPlaylist() == null
						|| owner.audioService.getPlaylist().matches(owner.playlist)) {
					wasPlayingPlaylist = true;
				}
			}
			// The mode is read before the swap because getPlaybackMode prefers owner.playlist, so
			// the mode the user already had carries over to the loaded list.
			PlaylistMode playbackMode = owner.getPlaybackMode();
			Playlist playlist = intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			// A LOADED broadcast without a PLAYLIST extra changes nothing, not even the UI.
			if (playlist != null) {
				owner.playlist = playlist;
				// The repeat mode comes from the stored preference, not from the loaded file.
				owner.playlist.setRepeatMode(PodcastPreferences.getRepeatMode(owner));
				owner.playlist.setPlaylistMode(playbackMode);
				owner.syncServicePlaylist(owner.playlist);

				// refreshList also restores the scroll position saved in the activity's
				// preferences.
				owner.refreshList(owner.getListView());

				// The freshly loaded list is written back so the saved file carries the mode and
				// repeat values just applied.
				owner.savePlaylist();

				// When the service had no list or was on the old one, it is handed the new
				// playlist object so both refer to the same list.
				if (wasPlayingPlaylist) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}

				owner.updatePlaybackUi();
				// If the service is paused on this playlist, the ticker is started here, as the
				// receiver's Paused case does.
				if (owner.audioService != null && owner.isPlayingPlaylist()
						&& owner.audioService.getState() == PlaybackState.Paused) {
					if (owner.progressTicker != null) {
						owner.progressTicker.start();
					}
				}
			}

		} else if ("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist was available, so a new one is built from the track resource
			// arrays.
			owner.expandPlaylist();
		} else if ("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Mirrors the LOADED branch, except that the playlist is not saved from here (the
			// expand request asks the manager to save) and progress is hidden even when no
			// playlist arrives.
			boolean wasPlayingPlaylist = false;
			if (owner.audioService != null) {
				if (owner.audioService.getPlaylist() == null
						|| owner.audioService.getPlaylist().matches(owner.playlist)) {
					wasPlayingPlaylist = true;
				}
			}
			PlaylistMode playbackMode = owner.getPlaybackMode();
			Playlist playlist = intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				owner.playlist = playlist;
				owner.playlist.setRepeatMode(PodcastPreferences.getRepeatMode(owner));
				owner.playlist.setPlaylistMode(playbackMode);
				owner.syncServicePlaylist(owner.playlist);

				owner.refreshList(owner.getListView());

				if (wasPlayingPlaylist) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}
			}

			owner.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.mivorio.dev283381.app337041.Radio56347.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			// Only ERROR_EXPANDING has an effect: it removes the refresh spinner that
			// expandPlaylist showed. A null STATUS is ignored.
			String status = intent
					.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
				// does not define.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					owner.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}

}
