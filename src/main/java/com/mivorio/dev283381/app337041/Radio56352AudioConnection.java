package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio56352 to the playback service and reconciles the two playlists.
 */
final class Radio56352AudioConnection implements ServiceConnection {
    final Radio56352 radio;

    Radio56352AudioConnection(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // The elapsed time blinks only when the activity's playlist is active and the service
        // reports Paused.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.controlsHelper.start();
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // If the service already holds a non-empty copy of this playlist, the service's copy
            // replaces the activity's list and the adapter's.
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
        // Only the bound flag is cleared. The audioService reference is left in place.
        radio.serviceBound = false;
    }
}
