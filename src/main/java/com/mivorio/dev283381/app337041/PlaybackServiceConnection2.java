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
        Radio56354.ensureServiceBound();
        radio.refreshPlaybackUi();
        // Resumes only while the playlist is playing and the service reports Paused.
        if (radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused) {
            Radio56354.resumePlayback(radio);
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // A non-empty service list that differs replaces the activity's list and the
            // adapter's.
            if (serviceList != null && serviceList.size() != 0) {
                if (radio.playlist.differsFrom(serviceList)) {
                    radio.playlist = serviceList;
                    radio.audioService.play();
                    radio.audioService.setRepeatMode(Radio56354.currentPlaybackMode());
                    int mode = Radio56354.currentPlaybackMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.updatePlaylist(serviceList);
                    }
                }
            } else {
                // A null or empty service playlist is filled from the activity's list, and
                // playback starts.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.play();
                radio.audioService.setRepeatMode(Radio56354.currentPlaybackMode());
            }
            int mode = Radio56354.currentPlaybackMode();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared. The audioService reference stays set.
        radio.serviceBound = false;
    }
}
