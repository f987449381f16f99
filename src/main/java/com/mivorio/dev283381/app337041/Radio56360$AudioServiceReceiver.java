/*
 * Turns the audio service's playback broadcasts into screen updates on the Radio56360 activity
 * passed to the constructor. onReceive reads and writes that activity's fields and views, such as
 * seekBar, statusText and audioService. Every broadcast is ignored unless isPlaylistPlaying
 * reports that the service holds this activity's playlist. State changes switch the play and pause
 * buttons, the blinking time display and the seek bar, then redraw the list. Position, title and
 * error broadcasts update the time text or the track title.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56360$AudioServiceReceiver extends BroadcastReceiver {
  final Radio56360 activity;

  public Radio56360$AudioServiceReceiver(Radio56360 self) {
    activity = self;
  }

  public void onReceive(Context context, Intent intent) {
    String
    action = intent.getAction();

    // Broadcasts are dropped while the service or the local playlist is missing, or while the
    // service holds a playlist that does not match this screen's.
    if (activity.isPlaylistPlaying()) {
      if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
        String
        state = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");

        intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; valueOf throws
        // IllegalArgumentException for any other name and NullPointerException when the extra is
        // missing.
        switch (
          PlaybackState.valueOf(state)
        ) {
          // Preparing shows the pause button and resets the visible position to 0:00; the title is
          // taken from the service only when the service reference is set.
          case Preparing:
            if (activity.audioService != null) {
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }

            activity.updatePlayButtons(true);
            activity.stopBlinking();

            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }

            activity.setTimeText("0:00");

            break;
          // Stopped resets the seek bar and shows the play button; the title is blanked unless it
          // already shows the no-track string, which then stays visible.
          case Stopped:
            activity.resetSeekBar();
            activity.updatePlayButtons(false);
            activity.stopBlinking();

            if (activity.statusText != null) {
              if (
                !activity.statusText.equals(activity.getString(R.string.no_track))
              ) {
                activity.setTrackTitle("");
              }
            }

            break;
          // Playing refreshes title and time through updateNowPlaying, which also schedules the
          // one-second time updater while the service reports it is playing.
          case Playing:
            Radio56360.isAudioServiceCategoryLightApp();
            Radio56360.shouldUpdatePosition();
            activity.updateNowPlaying();
            activity.updatePlayButtons(true);
            activity.stopBlinking();

            break;
          // Paused shows the play button and starts the progress controller's blink task.
          case Paused:
            activity.updatePlayButtons(false);
            activity.startBlinking();

            break;
          default:
        }

        // The rows are redrawn after every state broadcast, including states the switch does not
        // handle.
        BaseAdapter
        adapter = (BaseAdapter) activity.getListAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
        int
        seekPosition = 0;

        // With a known seek bar the position moves both the bar and the time text; without one
        // only the time text changes, and the bar stays null here until resetSeekBar looks it up.
        if (activity.seekBar != null) {
          seekPosition = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);

          activity.seekBar.setProgress(seekPosition);
          activity.setTimeText(Radio56360.formatTime(seekPosition));
        } else {
          Radio56360.shouldUpdatePosition();
          seekPosition = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          
          activity.setTimeText(Radio56360.formatTime(seekPosition));
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Radio56360.shouldUpdateNowPlaying();

        String
        title = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

        // A missing or empty title becomes the no-track string; a real title is blanked when the
        // service is stopped and the screen is not already showing the no-track string.
        if (title == null || title.length() == 0) {
          title = activity.getString(R.string.no_track);
        } else if (activity.audioService != null &&
          activity.audioService.getState() == PlaybackState.Stopped) {
          if (activity.statusText != null) {
            if (
              !activity.statusText.equals(activity.getString(R.string.no_track))
            ) {
              title = "";
            }
          }
        }
        activity.setTrackTitle(title);
      } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
        String
        message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

        // A broadcast without a message leaves the current title in place.
        if (message != null) {
          activity.setTrackTitle(message);
        }
      }
    }
  }
}
