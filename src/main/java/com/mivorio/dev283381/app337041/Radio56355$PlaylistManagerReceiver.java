/*
 * Applies the playlist manager's results to the owning activity. A loaded or expanded playlist
 * replaces owner.playlist, takes the saved repeat mode and the current shuffle mode, is handed to
 * the audio service through applyPlaylist and is redrawn in the list. A load miss starts an
 * expansion, and an expansion error hides the refresh progress. Only the loaded path also asks the
 * manager to save the playlist and refreshes the playback controls.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56355$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The activity whose playlist, list adapter and audio service this receiver changes.
	 */
	final Radio56355 owner;

	public Radio56355$PlaylistManagerReceiver(Radio56355 owner) {
		this.owner = owner;
	}

	/**
	 * Receives broadcasts about playlist loading, saving and expansion.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is decided before owner.playlist is replaced. It is true when the service holds
			// no playlist, or holds the same playlist as the old copy, so that the service is
			// moved onto the new one.
			boolean isPlaylistPlaying = false;
			if (owner.audioService != null) {
				Playlist servicePlaylist = owner.audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(owner.playlist)) {
					isPlaylistPlaying = true;
				}
			}
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(owner);
			// This is read before the swap, so it comes from the old playlist, or from the
			// service, or defaults to SEQUENTIAL.
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist playlist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			// A missing PLAYLIST extra ends the branch with nothing changed.
			if (playlist != null) {
				owner.playlist = playlist;
				// The stored modes of the incoming playlist are overwritten so the user's current
				// choices win over whatever the file held.
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				Radio56355.applyPlaylist(owner, owner.playlist);
				owner.refreshListAdapter(owner.getListView());
				// The loaded copy is written back through the manager, with its modes already
				// applied.
				owner.savePlaylist();
				if (isPlaylistPlaying) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}
				Radio56355.isAutoPlayEnabled();
				Radio56355.isTimeDisplayEnabled();
				owner.updatePlaybackUi();
				// updatePlaybackUi does not touch the positionTimer, so a paused service gets its
				// blinking time restarted here.
				if ((owner.audioService != null) && owner.isPlaylistPlaying()
						&& (owner.audioService.getState() == PlaybackState.Paused)) {
					Radio56355.stopPositionTimer(owner);
				}
				Radio56355.isAutoDownloadEnabled();
			}
		} else if ("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A load miss falls back to building the playlist from the resource arrays; the result
			// is handled below when it arrives as PLAYLIST_EXPANDED.
			owner.expandPlaylist();
		} else if ("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean isPlaylistPlaying = false;
			if (owner.audioService != null) {
				Playlist servicePlaylist = owner.audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(owner.playlist)) {
					isPlaylistPlaying = true;
				}
			}
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(owner);
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist playlist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			// This is the same hand-over as the loaded case, but without a save request, because
			// expandPlaylist already asks the manager to save after expanding.
			if (playlist != null) {
				owner.playlist = playlist;
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				Radio56355.applyPlaylist(owner, owner.playlist);
				owner.refreshListAdapter(owner.getListView());
				if (isPlaylistPlaying) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}
				Radio56355.isAutoDownloadEnabled();
			}
			// Progress is hidden even when the extra is missing, so the spinner started by
			// expandPlaylist ends on every expansion result.
			owner.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev283381.app337041.Radio56355.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent
					.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING has any
				// effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {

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
