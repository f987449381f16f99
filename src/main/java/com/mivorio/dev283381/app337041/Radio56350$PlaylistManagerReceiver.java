/*
 * Applies the playlist manager service's answers to the Radio56350 screen. A loaded or expanded
 * playlist replaces the screen's playlist field. It takes the saved repeat mode and the screen's
 * playlist mode, is synced with the audio service and is bound to the list. If the service had no
 * playlist or the same one, the service is handed the new object as well. A failed load falls back
 * to an expand request. An expansion answer, or an expansion error, hides the progress indicator.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56350$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio56350 radio;

    public Radio56350$PlaylistManagerReceiver(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // sameList must be decided before radio.playlist is replaced below, because it
            // compares the service's playlist with the old one. A service without a playlist
            // counts as the same list, so it takes the loaded one.
            boolean sameList = false;
            if ((radio.audioService != null)&&
                    ((radio.audioService.getPlaylist() == null)||(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))))
                sameList = true;

            // Both modes are read before the replacement for the same reason: getPlaylistMode
            // reads radio.playlist whenever that field is set.
            final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
            final PlaylistMode mode = radio.getPlaylistMode();

            final Playlist loadedPlaylist = 
                intent.getParcelableExtra(
                        "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                // The loaded list gets the saved repeat mode and the screen's current playlist
                // mode, not the values it was saved with.
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(mode);

                // Syncing before binding lets the service's playback state, and in some cases its
                // current index, carry over into the loaded list before the adapter shows it.
                radio.syncWithActivePlaylist(radio.playlist);

                radio.bindListAdapter(radio.getListView());

                // A loaded list is saved again so the file holds the modes just applied. The
                // expanded branch below does not do this, because expandPlaylist already asks the
                // manager to save after expanding.
                radio.savePlaylist();

                if (sameList) {
                    // sameList can only be true when audioService was non-null at the check above.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }

                radio.refreshNowPlaying();
                // refreshNowPlaying never starts the blinking ticker, so it is restarted here when
                // the reloaded list is the playing one and the service is paused.
                if ((radio.audioService != null)&&
                        (radio.isPlaylistPlaying())&&
                        (radio.audioService.getState() == PlaybackState.Paused)) {
                    radio.blinkCurrentTime();
                }
            }
        } else if ("com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With nothing saved to load, the list is rebuilt by an expand request, which answers
            // with PLAYLIST_EXPANDED or ERROR.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to update once the playlist is saved.
        } else if ("com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean sameList = false;
            if ((radio.audioService != null)&&
                    ((radio.audioService.getPlaylist() == null)||(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))))
                sameList = true;

            final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
            final PlaylistMode mode = radio.getPlaylistMode();

            final Playlist loadedPlaylist = 
                intent.getParcelableExtra(
                        "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(mode);

                radio.syncWithActivePlaylist(radio.playlist);

                radio.bindListAdapter(radio.getListView());

                if (sameList) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }

            // Progress is hidden even when the broadcast carries no playlist, so any expansion
            // answer ends the indicator that expandPlaylist turned on.
            radio.hideProgress();
        } else if ("com.mivorio.dev283381.app337041.Radio56350.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stateString = intent.getStringExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

            if (stateString != null) {
                // The status must be an enum name or valueOf throws. Of all the statuses, only
                // ERROR_EXPANDING has an effect here.
                PlaylistStatus state = PlaylistStatus.valueOf(stateString);

                switch (state) {
                case ERROR_EXPANDING:
                    radio.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
