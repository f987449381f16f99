package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Called once the connection to the background audio service is established.
 * Unless we previously bound to the service, the AudioService instance won't have a
 * current playlist or a current item, we need to retrieve the playlist from
 * our internal variable.
 */
final class PlaybackServiceConnection5 implements ServiceConnection {
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be the ServiceBinder returned by the audio service; any other binder fails
    // this cast.
    radio.audioService = (AudioService)((ServiceBinder) service).getService();
    radio.serviceBound = true;

    radio.updateNowPlaying();

    // The time blinks only when the service reports Paused on this playlist, as the Paused
    // broadcast does.
    if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
      Radio56365.startTimeBlink(radio);
    }

    if (radio.playlist != null && radio.audioService != null) {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      // A service playlist with zero items counts as none, so the local playlist is pushed to the
      // service instead.
      if (servicePlaylist != null && servicePlaylist.size() != 0) {
        // We already have a playlist: the service's copy of it replaces ours.
        if (radio.playlist.isSamePlaylist(servicePlaylist)) {
          // The service's copy wins and the list adapter is switched to it.
          radio.playlist = servicePlaylist;

          radio.audioService.refresh();

          radio.audioService.setAutoPlay(Radio56365.cacheEnabled());
          PlaylistAdapter adapter = (PlaylistAdapter)(radio.getListAdapter());
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      } else {
        // Otherwise, we have to set the service's playlist to our playlist.
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();

        radio.audioService.setAutoPlay(Radio56365.cacheEnabled());
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Only the bound flag is cleared; audioService keeps its last reference.
    radio.serviceBound = false;
  }

  PlaybackServiceConnection5(final Radio56365 radio){this.radio = radio;}

  final Radio56365 radio;
}
