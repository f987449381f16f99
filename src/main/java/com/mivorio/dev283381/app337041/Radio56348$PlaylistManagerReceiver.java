package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the playlist manager to the activity and the service.
 */
public class Radio56348$PlaylistManagerReceiver extends BroadcastReceiver {
  final Radio56348 activity;

  public Radio56348$PlaylistManagerReceiver(Radio56348 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean playbackLoaded = false;
    String action = intent.getAction();

    if ("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
      // The service has no playlist yet or is playing this one.
      if ((activity.audioService != null)
          && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist()
              .isSamePlaylist(activity.playlist))) {
        playbackLoaded = true;
      }
      // Every load applies the saved repeat mode and reapplies the current playlist mode.
      RepeatMode newRepeatMode = PodcastPreferences.getRepeatMode(activity);
      PlaylistMode newPlaylistMode = activity.currentPlaylistMode();

      Playlist newLocalPlaylist = (Playlist) intent
          .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

      // Refresh the playlist data.
      if (null != newLocalPlaylist) {
        activity.playlist = newLocalPlaylist;

        activity.playlist.setRepeatMode(newRepeatMode);
        activity.playlist.setPlaylistMode(newPlaylistMode);

        activity.updateServicePlaylist(activity.playlist);
        activity.setupList(activity.getListView());

        // A loaded playlist is written straight back to the json file.
        activity.savePlaylist();

        if (playbackLoaded) {
          // Replace the service's playlist instance with the new one.
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        activity.refreshPlaybackUi();
        // After the refresh, a paused service starts the time blinking.
        if (activity.audioService != null && activity.isPlayingPlaylist()
            && activity.audioService.getState() == PlaybackState.Paused) {
          if (activity.progressIndicator != null) {
            activity.progressIndicator.start();
          }
        }
      }
    } else if ("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
      // No saved playlist. Expand it instead.
      activity.expandPlaylist();

    } else if ("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
      // The service has no playlist yet or is playing this one.
      if ((activity.audioService != null)
          && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist()
              .isSamePlaylist(activity.playlist))) {
        playbackLoaded = true;
      }
      RepeatMode newRepeatMode = PodcastPreferences.getRepeatMode(activity);
      PlaylistMode newPlaylistMode = activity.currentPlaylistMode();

      Playlist newLocalPlaylist = (Playlist) intent
          .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
      if (null != newLocalPlaylist) {
        activity.playlist = newLocalPlaylist;

        activity.playlist.setRepeatMode(newRepeatMode);
        activity.playlist.setPlaylistMode(newPlaylistMode);

        activity.updateServicePlaylist(activity.playlist);
        activity.setupList(activity.getListView());
        if (playbackLoaded) {
          // Replace the service's playlist instance with the new one.
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }

      // Hidden even when the broadcast carries no playlist.
      activity.hideRefreshIndicator(); // Stop the progress animation.
    } else if ("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
      // Nothing to do once the playlist is saved.
    } else if ("com.mivorio.dev283381.app337041.Radio56348.PlaylistManager.broadcast.ERROR"
        .equals(action)) {
      // If we get an error while expanding a playlist, redraw the refresh menu item with no
      // refresh indicator.
      String statusString = intent
          .getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
      if (null != statusString) {
        // valueOf throws on a status name that is not a PlaylistStatus.
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        switch (status) {
        case ERROR_EXPANDING:
          activity.hideRefreshIndicator(); // stop the progress animation.
          break;
        default:
          break;
        }
      }
    }
  }
}
