/*
 * Handles results from the playlist manager service, which loads, expands and saves the radio
 * playlist in the background. A loaded or expanded playlist replaces the screen's playlist, takes
 * the repeat and playlist modes the screen currently uses, is handed to the audio service and is
 * shown in the list. A failed load starts an expansion, and an expansion that finishes or fails
 * hides the refresh spinner.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56349$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56349 radio;
	
	public Radio56349$PlaylistManagerReceiver(Radio56349 radio) {
		this.radio = radio;
	}

	/**
	 * Like the state parser in the audio receiver: a null or unknown status name gives null, so
	 * the error branch does nothing.
	 */
	private static PlaylistStatus parseStatus(String name) {
		if (name == null) return null;
		try {
			return PlaylistStatus.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean serviceMatches;
		if ("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This has to be computed before radio.playlist is replaced below, because it compares
			// the service's playlist with the screen's old playlist. A service without a playlist
			// counts as matching.
			serviceMatches = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));				
			
			// The repeat mode is read from preferences and the playlist mode from the current
			// playlist or service, so the new playlist keeps the user's choices rather than those
			// saved in the file.
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
			PlaylistMode playlistMode = radio.getPlaylistMode();
			
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				// applyPlaylist keeps the service's current track when the service holds the same
				// playlist; then, when the service was playing the screen's old playlist, it is
				// handed the new one again and refreshed.
				Radio56349.applyPlaylist(radio, radio.playlist);
				radio.updateList(radio.getListView());
				// A loaded playlist is written back at once; updateNowPlaying then redraws the
				// title, clock and buttons against it.
				radio.savePlaylist();
				if (serviceMatches) {radio.audioService.setPlaylist(radio.playlist);radio.audioService.refresh();}
				radio.updateNowPlaying();
				// When playback was paused, the progress indicator resumes blinking, just as a
				// Paused state broadcast would make it.
				if (radio.audioService != null && radio.isCurrentPlaylist() && radio.audioService.getState() == PlaybackState.Paused && radio.progressIndicator != null) {
					radio.progressIndicator.start();
				}
			}
		}
		else if ("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so the playlist is rebuilt from the app's resource
			// arrays, and a PLAYLIST_EXPANDED broadcast arrives later.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			serviceMatches = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			
			// The same steps as for a loaded playlist, but without savePlaylist, since
			// expandPlaylist asks the manager to save after expanding.
			if (playlist != null) {
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				Radio56349.applyPlaylist(radio, radio.playlist);
				radio.updateList(radio.getListView());
				if (serviceMatches) {radio.audioService.setPlaylist(radio.playlist);radio.audioService.refresh();}
			}
			// The spinner is hidden even when the broadcast carries no playlist.
			radio.hideRefreshProgress();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		}
		else if ("com.mivorio.dev283381.app337041.Radio56349.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			PlaylistStatus playlistStatus = parseStatus(statusName);
			if (playlistStatus != null) {
				// ERROR_EXPANDING is the only status handled: it hides the spinner that
				// expandPlaylist showed. Any other status is ignored.
				switch (playlistStatus) {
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
