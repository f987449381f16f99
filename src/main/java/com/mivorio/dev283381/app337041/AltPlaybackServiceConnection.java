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
final class AltPlaybackServiceConnection implements ServiceConnection {
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be the ServiceBinder returned by the audio service; any other binder fails
    // this cast.
    radio.audioService = (AudioService)((ServiceBinder) service).getService();
    radio.serviceBound = true;

    Radio56366.writeDebugLog();
    radio.updateNowPlaying();

    // Resumes the playlist only when the service reports Paused and the activity is playing a
    // playlist. Every other state leaves playback untouched.
    if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
      radio.playFromPlaylist();
    }

    if (radio.playlist != null && radio.audioService != null) {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      // A service playlist with zero items counts as none, so the local playlist is pushed to the
      // service instead.
      if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
        // We already have a playlist, unless they're the same, we should
        // reload the playlist from the service.
        if (radio.playlist.differsFrom(servicePlaylist)) {
          // When the two differ, the service's playlist replaces the local one and the list
          // adapter is switched to it.
          radio.playlist = servicePlaylist;

          radio.audioService.notifyPlaylistChanged();

          radio.audioService.setOptions(Radio56366.getServiceOptions());
          Radio56366.getServiceOptions();
          PlaylistAdapter adapter = (PlaylistAdapter)(radio.getListAdapter());
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      } else {
        // Otherwise, we have to set the service's playlist to our playlist.
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.notifyPlaylistChanged();

        radio.audioService.setOptions(Radio56366.getServiceOptions());
      }

      Radio56366.getServiceOptions();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Only the bound flag is cleared; audioService keeps its last reference.
    radio.serviceBound = false;
  }

  AltPlaybackServiceConnection(final Radio56366 radio){this.radio = radio;}

  final Radio56366 radio;
}
