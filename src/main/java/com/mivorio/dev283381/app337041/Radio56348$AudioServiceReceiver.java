/*
 * Maps the audio service's broadcasts onto the activity's playback controls, title, seek bar and
 * time text by reading and writing the activity's fields directly. The activity creates this
 * receiver in onStart and unregisters it in onStop. onReceive runs on the main thread, so it can
 * touch views. Each broadcast is ignored unless the service is playing the activity's own
 * playlist, and a state change also redraws the list rows.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56348$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * The activity whose fields and views this receiver updates; it is fixed at construction.
   */
  final Radio56348 activity;

  public Radio56348$AudioServiceReceiver(Radio56348 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Only update the UI while the service is playing this activity's playlist.
    if (activity.isPlayingPlaylist()) {

      if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
        // This variable holds the STATE extra, which must name a PlaybackState constant; valueOf
        // throws for a null or unknown name.
        String playerType = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
        int podcast = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

        switch (PlaybackState.valueOf(playerType)) {
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          // Preparing counts as playing, so the pause button shows while the stream gets ready.
          activity.updatePlayPauseVisibility(true);
          // Stop the blinking
          if (activity.progressIndicator != null && activity.timeText != null) {
            activity.progressIndicator.stop();
            activity.timeText.setVisibility(View.VISIBLE);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setTimeText("0:00");
          break;
        case Stopped:
          // The activity's onStop drops the seek bar reference, so it is looked up again here
          // before being reset.
          if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setTimeText("0:00");
          activity.updatePlayPauseVisibility(false);
          if (activity.progressIndicator != null) {
            if ((activity.timeText != null)) {
              activity.progressIndicator.stop();
              activity.timeText.setVisibility(View.VISIBLE);
            }
          }
          if (activity.statusText != null) {
            // The title is cleared unless it already shows the no-track text, so that message
            // stays on screen.
            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }
          }
          break;
        case Playing:
          activity.refreshPlaybackUi();
          activity.updatePlayPauseVisibility(true);
          if ((activity.progressIndicator != null) && (activity.timeText != null)) {
            activity.progressIndicator.stop();
            activity.timeText.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          // Update the button and blink the time.
          activity.updatePlayPauseVisibility(false);
          if (activity.progressIndicator != null) {
            // The indicator blinks the time text while paused; the Preparing, Stopped and Playing
            // branches stop it again.
            activity.progressIndicator.start();
          }
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so the list can show each item's new playback
        // state.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
        if (activity.seekBar != null) {
          // The SEEK_POSITION extra, 0 when absent, drives both the seek bar and the formatted
          // time text; without a seek bar only the text changes.
          int time = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(time);
          activity.setTimeText(TimeFormatter.format(time));
        } else {
          int time = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          activity.setTimeText(TimeFormatter.format(time));
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String stops = intent
            .getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track string. Otherwise, with the service stopped
        // and the title not already the no-track text, the title is blanked: a late "Station A"
        // text after a stop gives an empty title.
        if (stops == null || stops.length() == 0) {
          stops = activity.getString(R.string.no_track);
        } else if ((activity.audioService != null)
            && (activity.audioService.getState() == PlaybackState.Stopped)) {
          if (activity.statusText != null) {
            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
              stops = "";
            }
          }
        }
        activity.setTrackTitle(stops);
      } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update for a track change.
      } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
        // Show the error message for a stream failure.
        String reason = intent
            .getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
        // A missing message leaves the current title as it is.
        if (reason != null) {
          activity.setTrackTitle(reason);
        }
      }
    }
  }
}
