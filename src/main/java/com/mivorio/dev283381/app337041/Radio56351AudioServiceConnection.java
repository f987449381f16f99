package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, blinks the time of a paused session of this playlist and reconciles
 * the two playlists.
 */
final class Radio56351AudioServiceConnection implements ServiceConnection {

    final Radio56351 radio;

    Radio56351AudioServiceConnection(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        radio.serviceConnected = true;

        radio.updatePlaybackUi();

        if(radio.audioService != null && radio.isPlayingPlaylist()) {
            if(radio.audioService.getState() == PlaybackState.Paused) {
                radio.startTimeBlinking();
            }
        }

        if(radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // The service keeps its own non-empty playlist. The same playlist replaces ours so the
            // service and list share one instance; a different one is left alone.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            } else if(radio.playlist.isSamePlaylist(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);

                PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still holds the old reference.
        radio.serviceConnected = false;
    }
}
