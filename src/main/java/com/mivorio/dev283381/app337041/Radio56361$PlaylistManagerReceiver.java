/*
 * Reacts to the playlist manager's broadcasts for the owning Radio56361. A loaded or expanded
 * playlist replaces the activity's playlist, takes the stored repeat mode and the current order,
 * is handed to the audio service and is shown in the list. A failed load makes the activity
 * request an expansion instead. An expansion result or an expansion error ends the refresh
 * progress indicator. Only a loaded playlist is also sent back to the manager to be saved.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56361$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56361 activity;
	/**
	 * The receiver reads and replaces the activity's playlist field directly, so it acts on
	 * whatever playlist the activity holds when a broadcast arrives.
	 */
	public Radio56361$PlaylistManagerReceiver( Radio56361 activity )
	{
		super(); 
		this.activity = activity;
	}

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    // playingThis is computed before activity.playlist is replaced, so it compares the service
    // with the previous playlist. A bound service with no playlist counts as a match.
    if ("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Check if audioService has target playlist
      final boolean playingThis = activity.audioService != null
          && (activity.audioService.getPlaylist() == null || activity.audioService
              .getPlaylist().isSamePlaylist(activity.playlist));
      // Populate list view from playlist
      final RepeatMode savedRepeatMode = PodcastPreferences.getRepeatMode(activity);
      final PlaylistMode savedPlaylistMode = activity.getPlaylistOrder();
      final Playlist newPlaylist = intent
          .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        // The stored repeat mode and the current order are applied over whatever settings the
        // delivered playlist carries.
        activity.playlist.setRepeatMode(savedRepeatMode);
        activity.playlist.setPlaylistMode(savedPlaylistMode);
        // Keep service playlist in sync
        Radio56361.syncPlaylistWithService(activity, activity.playlist);
        // Show new playlist
        activity.updateListAdapter(activity.getListView());
        // Save playlist for next run
        activity.savePlaylist();
        // syncPlaylistWithService returns early when the service's playlist is not the same as the
        // new one. This still hands the new playlist to a service that was playing the previous
        // one.
        if (playingThis) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
        // Update playback status
        activity.updatePlaybackUi();
        // This matches the Paused case of the audio receiver, so the ticker also runs after a
        // reload while paused.
        if (activity.audioService != null && activity.isPlayingThisPlaylist()
            && activity.audioService.getState() == PlaybackState.Paused) {
          if (activity.progressTicker != null) {
            activity.progressTicker.start();
          }
        }
      }

    } else if ("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // Expand the playlist
      activity.expandPlaylist();
    } else if ("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Check if audioService has target playlist
      final boolean playingThis = activity.audioService != null
          && (activity.audioService.getPlaylist() == null || activity.audioService
              .getPlaylist().isSamePlaylist(activity.playlist));
      // Populate list view from playlist
      final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
      final PlaylistMode playlistMode = activity.getPlaylistOrder();
      final Playlist newPlaylist = intent
          .getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
      // Unlike the loaded branch, nothing is saved here; expandPlaylist already asks the manager
      // to save after expanding.
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);
        // Keep service playlist in sync
        Radio56361.syncPlaylistWithService(activity, activity.playlist);
        // Show new playlist
        activity.updateListAdapter(activity.getListView());
        if (playingThis) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
      // This runs even when the intent carries no playlist, so the spinner always ends after an
      // expansion broadcast.
      activity.hideRefreshProgress();
    } else if ("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    } else if ("com.mivorio.dev283381.app337041.Radio56361.PlaylistManager.broadcast.ERROR".equals(action)) {
      // STATUS holds a PlaylistStatus name, and valueOf throws for an unknown one. Only
      // ERROR_EXPANDING is acted on, by ending the spinner that expandPlaylist started.
      String status = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
      if (status != null) {
        final PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
        switch (statusCode) {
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
