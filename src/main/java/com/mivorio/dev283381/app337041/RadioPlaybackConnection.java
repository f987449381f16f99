package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to AudioService and reconciles this activity's playlist with the one the service holds.
 */
final class RadioPlaybackConnection implements ServiceConnection {
    final Radio56359 radio;

    RadioPlaybackConnection(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Bound to AudioService; cast the IBinder and get the service instance
        ServiceBinder binder = (ServiceBinder) service;
        radio.audioService = (AudioService) binder.getService();
        radio.serviceBound = true;

        radio.updatePlaybackUi();

        // The time blinks only when the service is paused on this activity's playlist. A stopped
        // service or another playlist is left alone.
        if (radio.audioService != null && radio.isPlayingThisPlaylist()
                && radio.audioService.getState() == PlaybackState.Paused) {
            radio.progressIndicator.start();
        }

        if (radio.playlist != null && radio.audioService != null) {
            // Check if the playlist that's playing now...
            Playlist nowPlaying = radio.audioService.getPlaylist();
            // A null or empty service playlist means nothing is queued, so this activity's list
            // is handed to the service.
            if (nowPlaying == null || nowPlaying.size() == 0) {
                // is empty (no audio items), so set the current playlist back to the service
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            } else {
                // has audio items, so take over the service's copy of our playlist
                if (radio.playlist.isSamePlaylist(nowPlaying)) {
                    // When the service has items, its list wins. The adapter is switched too, so
                    // the screen shows what actually plays.
                    radio.playlist = nowPlaying;
                    radio.audioService.refresh();
                    radio.audioService.setAutoPlay(false);

                    // update the list with the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(nowPlaying);
                    }
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared and audioService keeps its last reference, so check
        // serviceBound before using it.
        radio.serviceBound = false;
    }
}
