/*
 * Links the radio screen to the audio service and reconciles their playlists. If the service has
 * no playlist, it takes the screen's. If it holds the same playlist, the screen and its adapter
 * adopt the service's instance. In both cases the service is refreshed and autoplay is switched
 * off.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, blinks the time of a paused session of this playlist and reconciles the two
 * playlists.
 */
final class RadioAudioServiceConnection implements ServiceConnection {

    final Radio56350 radio;

    RadioAudioServiceConnection(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException.
        radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        radio.serviceBound = true;

        radio.refreshNowPlaying();

        if(radio.audioService != null && radio.isPlaylistPlaying()) {
            PlaybackState playbackState = radio.audioService.getState();
            if(playbackState == PlaybackState.Paused) {
                radio.blinkCurrentTime();
            }
        }

        // This needs both the screen playlist and the service. A service playlist that is neither
        // empty nor the same playlist is left untouched.
        if(radio.playlist != null && radio.audioService != null) {
            Playlist newPlaylist = radio.audioService.getPlaylist();
            // A null or empty service playlist counts as none, and the screen's playlist is pushed
            // to the service.
            if(newPlaylist == null || newPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            } else if(radio.playlist.isSamePlaylist(newPlaylist)) {
                // swap and redraw list
                radio.playlist = newPlaylist;
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);

                // A null adapter skips the update; an adapter that is not a PlaylistAdapter fails
                // the cast.
                PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(newPlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
