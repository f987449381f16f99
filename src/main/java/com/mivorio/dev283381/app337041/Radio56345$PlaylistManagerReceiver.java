/*
 * Handles the playlist manager's replies for Radio56345. A loaded list is installed, shown and
 * saved. A missing file triggers expandPlaylist, whose PLAYLIST_EXPANDED reply is installed the
 * same way but not saved here. An expansion error only hides the spinner. Each install goes
 * through applyPlaylist and, when the service had no list or the same one, through setPlaylist and
 * refresh as well.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * applies playlist manager results to the activity. A loaded or expanded playlist replaces the
 * activity's, with the saved repeat mode and shuffle from getShuffleMode.
 */
public class Radio56345$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Radio56345 activity;

  public Radio56345$PlaylistManagerReceiver(Radio56345 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean updateService = false;
    String action = intent.getAction();
    if ("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Decided before activity.playlist is replaced, so it compares the service's list with the
      // old one; a service playing another playlist keeps it.
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
        updateService = true;
      RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
      // Also read before the replacement: getShuffleMode prefers the current activity playlist, so
      // shuffle chosen on the old list carries over to the new one.
      PlaylistMode playlistMode = this.activity.getShuffleMode();
      Playlist loaded = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
      if (loaded != null)
      {
        this.activity.playlist = loaded;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        // Aligns the new list's current index and playback state with what the service is playing
        // when it plays the same playlist.
        Radio56345.applyPlaylist(this.activity, this.activity.playlist);
        this.activity.updateListView(this.activity.getListView());
        // Only this branch saves; expanded lists are saved by the manager because expandPlaylist
        // sets SAVE_AFTER_EXPANDING.
        this.activity.savePlaylist();
        if (updateService)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
        this.activity.refreshNowPlaying();
        // refreshNowPlaying does not start blinking, so a paused track of this list gets it here.
        if ((this.activity.audioService != null) && (this.activity.isPlaylistPlaying()) && (this.activity.audioService.getState() == PlaybackState.Paused))
          this.activity.startPositionBlink();
      }
    }
    else if ("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // The reply to this request comes back as PLAYLIST_EXPANDED or ERROR.
      this.activity.expandPlaylist();
    }
    else if ("com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
        updateService = true;
      RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
      PlaylistMode playlistMode = this.activity.getShuffleMode();
      Playlist expanded = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
      if (expanded != null)
      {
        this.activity.playlist = expanded;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        Radio56345.applyPlaylist(this.activity, this.activity.playlist);
        this.activity.updateListView(this.activity.getListView());
        if (updateService)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
      }
      // Runs even without a playlist extra, so the spinner started by expandPlaylist stops on this
      // reply.
      this.activity.hideRefreshProgress();
    }
    else if (!"com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev283381.app337041.Radio56345.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String status = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
        switch (PlaylistStatus.valueOf(status))
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
