/*
 * Reacts to the playlist manager service's broadcasts for the Radio56360 activity passed to the
 * constructor. A loaded or expanded playlist, carried as a parcelable extra, replaces the
 * activity's playlist, takes the stored repeat mode and the current playback order, is synced with
 * the audio service and shown in the list. A not-loaded result falls back to expandPlaylist, which
 * shows the refresh progress; the expanded broadcast and an ERROR_EXPANDING error hide it again.
 * Only the loaded path saves the playlist back and refreshes the now-playing display.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56360$PlaylistManagerReceiver extends BroadcastReceiver {
  final Radio56360 activity;

  public Radio56360$PlaylistManagerReceiver(Radio56360 self) {
    activity = self;
  }

  public void onReceive(Context context, Intent intent) {
    String
    action = intent.getAction();

    if ("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Must be computed before activity.playlist is overwritten, since it compares the service's
      // playlist with the old one; it is true when the service is set and either has no playlist
      // or holds one matching this screen's.
      boolean
      playAfterLoad = activity.audioService != null &&
      (activity.audioService.getPlaylist() == null ||
      activity.audioService.getPlaylist().matches(activity.playlist));

      RepeatMode
      repeatMode = PodcastPreferences.getRepeatMode(activity);

      PlaylistMode
      playbackOrder = activity.getPlaybackOrder();

      Playlist
      spawnedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

      if (spawnedPlaylist != null) {
        activity.playlist = spawnedPlaylist;

        // The loaded playlist gets the saved repeat mode and the current playback order,
        // whatever values it was saved with.
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playbackOrder);

        // syncServicePlaylist keeps the service's current track selected in the new playlist
        // before the list adapter is pointed at it.
        activity.syncServicePlaylist(activity.playlist);
        activity.setupListAdapter(activity.getListView());
        // Only this path writes the playlist back, so the applied repeat mode and order are stored
        // with it.
        activity.savePlaylist();

        if (playAfterLoad) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        Radio56360.isAudioServiceCategoryLightApp();
        Radio56360.shouldUpdatePosition();
        activity.updateNowPlaying();

        // A paused service restarts the blink so the time display matches the paused state after
        // the reload.
        if (activity.audioService != null && activity.isPlaylistPlaying() &&
            activity.audioService.getState() == PlaybackState.Paused) {
          activity.startBlinking();
        }

        Radio56360.isShowNavigationHelpPodcast();
      }
    } else if ("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // A not-loaded result rebuilds the playlist from the resource arrays instead.
      activity.expandPlaylist();
    } else if ("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Same decision as for a loaded playlist, also taken before the playlist is replaced.
      boolean
      playAfterLoad = activity.audioService != null &&
      (activity.audioService.getPlaylist() == null ||
      activity.audioService.getPlaylist().matches(activity.playlist));

      RepeatMode
      repeatMode = PodcastPreferences.getRepeatMode(activity);

      PlaylistMode
      playbackOrder = activity.getPlaybackOrder();

      Playlist
      spawnedPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

      if (spawnedPlaylist != null) {
        activity.playlist = spawnedPlaylist;

        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playbackOrder);

        activity.syncServicePlaylist(activity.playlist);
        activity.setupListAdapter(activity.getListView());

        if (playAfterLoad) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        Radio56360.isShowNavigationHelpPodcast();
      }

      // Runs even when the playlist extra is missing, so the refresh progress is taken down after
      // every expanded broadcast.
      activity.hideRefreshProgress();
    } else if ("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    } else if ("com.mivorio.dev283381.app337041.Radio56360.PlaylistManager.broadcast.ERROR".equals(action)) {
      String
      playlistStatus = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

      if (playlistStatus != null) {
        // STATUS must name a PlaylistStatus constant or valueOf throws; only ERROR_EXPANDING has
        // an effect, hiding the progress started by expandPlaylist.
        switch (PlaylistStatus.valueOf(playlistStatus)) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;
          default:
            break;
        }
      }
    }
  }
}
