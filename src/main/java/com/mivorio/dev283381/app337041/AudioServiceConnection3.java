/*
 * Binds the screen to the playback service. On connect it stores the service, marks it bound and
 * refreshes the playback UI, then reconciles playlists so that the screen and the service end up
 * using the same Playlist object. On disconnect, only the bound flag is cleared, and audioService
 * keeps its last reference.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
  final Radio56347 radio;

  AudioServiceConnection3(final Radio56347 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(final ComponentName component,
      final IBinder binder) {
    // The binder must be a ServiceBinder and its service an AudioService; any other type fails the
    // cast before any field is set.
    radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
    radio.serviceBound = true;
    radio.updatePlaybackUi();

    if ((radio.audioService != null) && radio.isPlayingPlaylist()) {
      // A paused service that is playing this screen's playlist starts the time blink on connect.
      if (radio.audioService.getState() == PlaybackState.Paused) {
        radio.progressTicker.start();
      }
    }

    // Example: if the service has no playlist or an empty one, it receives the screen's list. If
    // the service has a non-empty list that matches, the screen adopts the service's instance. If
    // the service has a non-empty list that does not match, neither side changes.
    if ((radio.playlist != null) && (null != radio.audioService)) {
      final Playlist servicePlaylist = radio.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
        if (radio.playlist.matches(servicePlaylist)) {
          radio.playlist = servicePlaylist;
          radio.audioService.refresh();
          radio.audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = ((PlaylistAdapter) radio
              .getListAdapter());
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
  public final void onServiceDisconnected(final ComponentName component) {
    radio.serviceBound = false;
  }
}
