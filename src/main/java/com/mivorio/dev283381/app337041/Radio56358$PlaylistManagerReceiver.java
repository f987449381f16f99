package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56358$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56358 radioActivity;
	
	public Radio56358$PlaylistManagerReceiver(Radio56358 radioActivity) {
		super();
		this.radioActivity = radioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Check whether this is the playlist the service is playing, so that after
            // refreshing the playlist, the service can be updated.
            boolean serviceOnThisPlaylist =
                    (radioActivity.audioService != null
                        && (radioActivity.audioService.getPlaylist() == null
                            || radioActivity.audioService.getPlaylist().isSamePlaylist(
                                    radioActivity.playlist)));

            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radioActivity);
            PlaylistMode playlistMode = radioActivity.getPlaybackMode();

            Playlist loadedPlaylist =
                    intent.getParcelableExtra(
                            "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            // Set current playlist to loaded playlist, if non-null.
            if (loadedPlaylist != null) {
                radioActivity.playlist = loadedPlaylist;

                // Set modes on playlist.
                radioActivity.playlist.setRepeatMode(repeatMode);
                radioActivity.playlist.setPlaylistMode(playlistMode);

                radioActivity.syncServicePlaylist(radioActivity.playlist);

                radioActivity.refreshList(radioActivity.getListView());

                radioActivity.savePlaylist();

                if (serviceOnThisPlaylist) {
                    // Sync the service with the new playlist.
                    radioActivity.audioService.setPlaylist(radioActivity.playlist);
                    radioActivity.audioService.refresh();
                }

                radioActivity.updatePlaybackUi();

                // Start the indicator if the service is paused.
                if (radioActivity.audioService != null
                        && radioActivity.isServiceOnThisPlaylist()) {
                    PlaybackState state = radioActivity.audioService.getState();
                    if (state == PlaybackState.Paused) {
                        if (radioActivity.loadingIndicator != null) {
                            radioActivity.loadingIndicator.start();
                        }
                    }
                }
            }
		} else if ("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Playlist could not be loaded, so build a new one.
            radioActivity.expandPlaylist();
        } else if ("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Check whether this is the playlist the service is playing, so that after
            // refreshing the playlist, the service can be updated.
            boolean serviceOnThisPlaylist =
                    (radioActivity.audioService != null
                            && (radioActivity.audioService.getPlaylist() == null
                            || radioActivity.audioService.getPlaylist().isSamePlaylist(radioActivity.playlist)));

            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radioActivity);
            PlaylistMode playlistMode = radioActivity.getPlaybackMode();

            Playlist expandedPlaylist =
                    intent.getParcelableExtra(
                            "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            // Set current playlist to expanded playlist, if non-null.
            if (expandedPlaylist != null) {
                radioActivity.playlist = expandedPlaylist;

                // Set modes on playlist.
                radioActivity.playlist.setRepeatMode(repeatMode);
                radioActivity.playlist.setPlaylistMode(playlistMode);

                radioActivity.syncServicePlaylist(radioActivity.playlist);

                radioActivity.refreshList(radioActivity.getListView());

                if (serviceOnThisPlaylist) {
                    // Sync the service with the new playlist.
                    radioActivity.audioService.setPlaylist(radioActivity.playlist);
                    radioActivity.audioService.refresh();
                }
            }

            // Turn off the progress indicator when done.
            radioActivity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing.
		} else if ("com.mivorio.dev283381.app337041.Radio56358.PlaylistManager.broadcast.ERROR".equals(action)) {

            String status = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        radioActivity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
		}
	}
}
