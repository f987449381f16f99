package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the two playlists.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Radio56353 radio;

    PlaybackServiceConnection(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.bound = true;
        Radio56353.ensureServiceBound();
        radio.updateNowPlaying();
        // Resumes only when the activity's playlist is active and the service reports Paused.
        if (radio.audioService != null && radio.isPlaylistActive() && radio.audioService.getState() == PlaybackState.Paused) {
            Radio56353.resumePlayback(radio);
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // If the service already holds a non-empty list that differs, the service's list wins
            // and replaces the activity's list and the adapter's.
            if (serviceList != null && serviceList.size() != 0) {
                if (radio.playlist.differsFrom(serviceList)) {
                    radio.playlist = serviceList;
                    radio.audioService.play();
                    radio.audioService.setRepeatMode(Radio56353.currentPlaybackMode());
                    int mode = Radio56353.currentPlaybackMode();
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
                radio.audioService.setRepeatMode(Radio56353.currentPlaybackMode());
            }
            int mode = Radio56353.currentPlaybackMode();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the bound flag is cleared. The audioService reference is left in place.
        radio.bound = false;
    }
}
