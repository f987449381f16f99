/*
 * Links the activity to the playback service: on connect it stores the service, marks the binding,
 * refreshes the playback UI and reconciles playlists between the activity and the service; on
 * disconnect it clears serviceBound only and keeps the service reference.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {
    final Radio56361 activity;

    PlaybackServiceConnection4(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.serviceBound = true;
        activity.updatePlaybackUi();

        // A paused service on this playlist starts the time blinking as soon as the binding is up.
        if ((activity.audioService != null) && activity.isPlayingThisPlaylist() &&
                (activity.audioService.getState() == PlaybackState.Paused)) {
            activity.progressTicker.start();
        }

        if ((activity.playlist != null) && (activity.audioService != null)) {
            final Playlist serviceCurrent = activity.audioService.getPlaylist();
            // There are three outcomes. A service with no playlist or an empty one takes the
            // activity's. A matching one replaces the activity's, so both refer to one object, and
            // the list adapter is pointed at it. Any other playlist is left alone on both sides.
            // Autoplay is turned off in the first two cases.
            if ((serviceCurrent == null) || (serviceCurrent.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoPlay(false);
            } else if (activity.playlist.matches(serviceCurrent)) {
                activity.playlist = serviceCurrent;
                activity.audioService.refresh();
                activity.audioService.setAutoPlay(false);
                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceCurrent);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.serviceBound = false;
    }
}
