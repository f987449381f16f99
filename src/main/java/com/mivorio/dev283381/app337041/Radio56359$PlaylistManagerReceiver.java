/*
 * Applies the results of Radio56359_PlaylistManager to the activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the current repeat and playlist modes, is transferred to
 * AudioService and fills the list. A load that fails falls back to expanding the playlist from
 * resources, and an expanding error hides the refresh spinner. Only a loaded playlist is saved
 * again here, because the expand request already asks the manager to save after expanding.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56359$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio56359 activity;

    public  Radio56359$PlaylistManagerReceiver(final Radio56359 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before the playlist is replaced, so isSamePlaylist compares the service's
            // list with the previous one; it is also true when the bound service has no playlist
            // yet, which makes it receive the new one below.
            boolean wasPlaying = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // The current repeat preference and playlist mode are reapplied so the received copy
            // follows the user's settings; getPlaylistMode still reads the previous playlist here,
            // so this order matters.
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
            PlaylistMode playlistMode = this.activity.getPlaylistMode();

            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {

                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                // Transfer the new items to the service.
                this.activity.transferPlaylistToService(this.activity.playlist);

                // Populate the list box, if possible.
                this.activity.restoreList(this.activity.getListView());

                // Save the loaded playlist.
                this.activity.savePlaylist();

                // wasPlaying can only be true when audioService was non-null, so the service is
                // called here without another check.
                if (wasPlaying) {
                    // Hand the playlist to the service.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.updatePlaybackUi();

                // A paused service restarts the indicator, since updatePlaybackUi above does not
                // touch it.
                if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
                    if (this.activity.progressIndicator != null) {
                        this.activity.progressIndicator.start();
                    }
                }
            }

        } else if ("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // No usable saved playlist, so the list is rebuilt from the resource arrays through an
            // EXPAND request, whose result returns as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();

        } else if ("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean wasPlaying = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
            PlaylistMode playlistMode = this.activity.getPlaylistMode();

            Playlist expandedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
            if (expandedPlaylist != null) {

                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                // Transfer the new items to the service.
                this.activity.transferPlaylistToService(this.activity.playlist);

                // Populate the list box, if possible.
                this.activity.restoreList(this.activity.getListView());

                if (wasPlaying) {
                    // Hand the playlist to the service.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }

			// The spinner is hidden even when the broadcast carried no playlist.
			this.activity.hideRefreshProgress();

        } else if ("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // Playlist saved.

        } else if ("com.mivorio.dev283381.app337041.Radio56359.PlaylistManager.broadcast.ERROR".equals(action)) {

            String reason = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
            if (reason != null) {
                // valueOf throws for a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, and other errors leave the spinner as it is.
                PlaylistStatus status = PlaylistStatus.valueOf(reason);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                }
            }

        }

    }

}
