/*
 * Takes the audio service's binder for a Radio56355 screen, stores the service and the bound flag
 * on the screen and refreshes its playback controls. It then reconciles playlists: a matching
 * service playlist replaces the screen's, a service without tracks takes the screen's, and a
 * different one leaves both alone.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Receives Radio56355's audio service binding and reconciles its playlist with the service's.
 */
final class AudioConnection implements ServiceConnection {
    final Radio56355 radio;

    AudioConnection(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceBound = true;
        radio.updatePlaybackUi();
        // A service paused on this playlist starts the time blink, as the Paused broadcast does.
        if (radio.audioService != null && radio.isPlaylistPlaying()
                && radio.audioService.getState() == PlaybackState.Paused) {
            Radio56355.stopPositionTimer(radio);
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (radio.playlist.matches(servicePlaylist)) {
                    // The screen and its adapter then share the object whose index and state the
                    // service updates.
                    radio.playlist = servicePlaylist;
                    // Stops a track that is not the playlist's current one, or copies the player's
                    // state into the playlist.
                    radio.audioService.refresh();
                    // Paused playback does not resume on its own when the audio focus returns.
                    radio.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        radio.serviceBound = false;
    }
}
