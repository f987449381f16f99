/*
 * Applies the audio service's broadcasts to the Radio56345 screen while that screen's playlist is
 * the one being played. State changes set the buttons, blinking, seek bar and title, then redraw
 * the list. Position updates rewrite the time, and now-playing text and errors replace the title.
 * Radio56345 registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56345$AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * Set by the constructor and used without a null check, so it must be a live activity.
   */
  final Radio56345 activity;

  public Radio56345$AudioServiceReceiver(Radio56345 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Broadcasts about another playlist are ignored, leaving this screen's controls and title as
    // they are.
    if (this.activity.isPlaylistPlaying())
    {
      if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
        intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the STATE extra is missing.
        switch (PlaybackState.valueOf(state))
        {
        case Preparing:
          if (this.activity.audioService != null)
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          this.activity.updatePlayButtons(true);
          this.activity.stopPositionBlink();
          if (this.activity.seekBar != null)
            this.activity.seekBar.setProgress(0);
          this.activity.setTimeText("0:00");
          break;
        case Stopped:
          this.activity.resetPosition();
          this.activity.updatePlayButtons(false);
          this.activity.stopPositionBlink();
          // The title is cleared unless it already shows no_track, so that placeholder survives a
          // stop.
          if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
            this.activity.setTrackTitle("");
          break;
        case Playing:
          this.activity.refreshNowPlaying();
          this.activity.updatePlayButtons(true);
          this.activity.stopPositionBlink();
          break;
        case Paused:
          this.activity.updatePlayButtons(false);
          this.activity.startPositionBlink();
          break;
        default:
          break;
        }
        // Runs after every state so the rows redraw; the cast relies on the adapter set by
        // updateListView.
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action))
      {
        if (this.activity.seekBar != null)
        {
          int time = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(time);
          this.activity.setTimeText(Radio56345.getSoundTypeNameForTime(time));
        }
        else
        {
          int time = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          this.activity.setTimeText(Radio56345.getSoundTypeNameForTime(time));
        }
      }
      else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
        // A non-empty text is dropped while the service is stopped, unless the title shows
        // no_track; a null or empty text shows no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlaybackState.Stopped) && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(nowPlaying);
      }
      else if (!"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
        if (message != null)
          this.activity.setTrackTitle(message);
      }
    }
  }
}
