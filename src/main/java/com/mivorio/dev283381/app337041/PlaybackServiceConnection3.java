package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to AudioService and makes this activity and the service agree on one playlist.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {
    final Radio56360 radio;

    PlaybackServiceConnection3(final Radio56360 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // Bound to AudioService; cast the IBinder and get the service instance
        final ServiceBinder binder = (ServiceBinder) service;
        radio.audioService = (AudioService) binder.getService();
        radio.serviceBound = true;

        radio.updateNowPlaying();

        // The time blinks only if the service is paused on this activity's playlist. Any other
        // state is left as is.
        if (radio.audioService != null && radio.isPlaylistPlaying()
                && radio.audioService.getState() == PlaybackState.Paused) {
            radio.startBlinking();
        }

        if (radio.playlist != null && radio.audioService != null) {
            // Check if the playlist that's playing now...
            final Playlist nowPlaying = radio.audioService.getPlaylist();
            // A null or empty service playlist means nothing is queued, so this activity's list is
            // handed over.
            if (nowPlaying == null || nowPlaying.size() == 0) {
                // is empty (no audio items), so set the current playlist back to the service
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoPlay(false);
            } else {
                // has audio items, so take over the service's copy of our playlist
                if (radio.playlist.isSamePlaylist(nowPlaying)) {
                    // A non-empty service list replaces ours, and the adapter follows it so the
                    // list shows what actually plays.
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
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared and audioService keeps its old reference, so test serviceBound
        // before use.
        radio.serviceBound = false;
    }
}
