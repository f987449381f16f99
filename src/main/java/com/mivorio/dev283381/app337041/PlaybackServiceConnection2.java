package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio56354 to the playback service and reconciles the playlists.
 */
final class PlaybackServiceConnection2 implements ServiceConnection {
    final Radio56354 radio;

    PlaybackServiceConnection2(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceBound = true;
        radio.refreshPlaybackUi();
        // A service paused on this playlist starts the time blink, as the Paused broadcast does.
        if (radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.positionUpdater.start();
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // A non-empty service copy of this playlist replaces the activity's list and the
            // adapter's.
            if (serviceList != null && serviceList.size() != 0) {
                if (radio.playlist.isSamePlaylist(serviceList)) {
                    radio.playlist = serviceList;
                    radio.audioService.refresh();
                    radio.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            } else {
                // A null or empty service playlist is filled from the activity's list.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared. The audioService reference stays set.
        radio.serviceBound = false;
    }
}
