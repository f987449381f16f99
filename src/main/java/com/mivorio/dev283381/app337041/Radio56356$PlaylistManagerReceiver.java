/*
 * Turns Radio56356_PlaylistManager broadcasts into playlist changes on Radio56356. A loaded or
 * expanded playlist replaces the activity's and takes the repeat mode from PodcastPreferences and
 * the current playlist mode. It is then merged with the service's playlist and shown in the list.
 * A failed load starts an expansion, and an expansion error only hides the refresh spinner.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56356$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56356 radio;

	public Radio56356$PlaylistManagerReceiver(Radio56356 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// This is computed before radio.playlist is replaced, so it compares the service's
			// playlist with the old one. The service is updated only if it had no playlist or held
			// that same one.
			boolean updatePlayer = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || radio.audioService
							.getPlaylist().isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
			// Also read before the replacement, so the mode carries over from the old playlist,
			// else from the service, else SEQUENTIAL.
			PlaylistMode playlistMode = radio
					.getPlaylistMode();
			Playlist loadedPlaylist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// Merge the loaded playlist with the one the service is playing.
				radio.mergePlaylist(radio.playlist);

				radio.setupListView(radio.getListView());

				// Only the load path saves here; the expand request already tells the manager to
				// save after expanding.
				radio.savePlaylist();

				if (updatePlayer) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
				radio.refreshPlaybackUi();
				// After the UI refresh, a paused active playlist starts blinking its time again.
				if (radio.audioService != null
						&& radio.isPlayingPlaylist()
						&& radio.audioService.getState() == PlaybackState.Paused) {
					if (radio.progressTimer != null) {
						radio.progressTimer.start();
					}

				}

			}
		} else if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			radio.expandPlaylist();
		} else if ("com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean updatePlayer = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || radio.audioService
							.getPlaylist().isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
			PlaylistMode playlistMode = radio
					.getPlaylistMode();
			Playlist loadedPlaylist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// Merge the expanded playlist with the one the service is playing.
				radio.mergePlaylist(radio.playlist);

				radio.setupListView(radio.getListView());

				if (updatePlayer) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			// The spinner is hidden even when no expanded playlist came with the broadcast.
			radio.hideRefreshProgress();
		} else if (!"com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev283381.app337041.Radio56356.PlaylistManager.broadcast.ERROR".equals(action)) {
			// PLAYLIST_SAVED matches no branch; only ERROR reaches here, and of its statuses only
			// ERROR_EXPANDING has an effect.
			String statusString = intent
					.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
