/*
 * Turns the audio service's broadcasts into updates of the owning Radio56361 screen: the play and
 * pause buttons, track title, seek bar, current time and track list. Every action is ignored
 * unless the activity's playlist is the one the service is playing. The receiver writes the
 * activity's package-visible fields and calls its helpers directly. Radio56361 creates and
 * registers it in onStart and unregisters it in onStop, so it only runs while those fields are in
 * use.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56361$AudioServiceReceiver extends BroadcastReceiver {

	final Radio56361 activity;
	/**
	 * Keeps the activity for the receiver's whole lifetime; all reads and writes below go through
	 * it.
	 */
	public Radio56361$AudioServiceReceiver( Radio56361 activity )
	{
		super(); 
		this.activity = activity;
	}

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();

    // Check if service is playing this playlist
    final boolean playingThis = activity.isPlayingThisPlaylist();
    // Service has changed state
    if (playingThis) {
      // Each action is compared in turn, so an intent matches at most one branch.
      if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent
            .getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
        intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is no PlaybackState constant,
        // and NullPointerException when the STATE extra is absent.
        final PlaybackState newState = PlaybackState.valueOf(state);
        // Update title and icons for new state
        switch (newState) {
        // A preparing track shows the pause button at once and resets the seek bar and time to
        // zero, so no position from the previous track remains.
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          activity.updatePlayPauseButtons(true);
          // progressTicker is started only for Paused; the other states stop it and force the time
          // view visible again.
          if (activity.progressTicker != null
              && activity.currentTimeView != null) {
            activity.progressTicker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          break;

        case Stopped:
          // onStop nulls seekBar, so the Stopped case looks it up again before resetting it.
          if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity
                .findViewById(R.id.seekbar);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          activity.updatePlayPauseButtons(false);
          if (activity.progressTicker != null
              && activity.currentTimeView != null) {
            activity.progressTicker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          // Clear the status text unless it is the no-track message
          if (activity.statusText != null
              && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            activity.setTrackTitle("");
          }
          break;

        case Playing:
          // Update title and position
          activity.updatePlaybackUi();
          activity.updatePlayPauseButtons(true);
          if (activity.progressTicker != null
              && activity.currentTimeView != null) {
            activity.progressTicker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;

        // Paused shows the play button and starts the ticker; the time text keeps its last value.
        case Paused:
          activity.updatePlayPauseButtons(false);
          if (activity.progressTicker != null) {
            activity.progressTicker.start();
          }
          break;

        default:
          break;
        }
        // The list is redrawn after any state change so rows can show the new state; the cast
        // assumes the list adapter is a BaseAdapter.
        final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0 when absent. The same number drives both the seek bar
        // progress and the formatted time text.
        if (activity.seekBar != null) {
          final int position = intent
              .getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(TimeFormatter.format(position));
        } else {
          final int position = intent
              .getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
          activity.setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent
            .getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
        // Example: a missing or empty text becomes the no-track string. A non-empty text while the
        // service is stopped becomes empty, unless the shown status is null or already the
        // no-track message, in which case the incoming text is kept.
        if (text == null || text.length() == 0) {
          // Make sure something is shown if there is no track/station info
          text = activity.getString(R.string.no_track);
        } else if (activity.audioService != null
            && activity.audioService.getState() == PlaybackState.Stopped) {
          // While stopped, clear the text unless the no-track message is shown
          if (activity.statusText != null
              && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            text = "";
          }
        }
        activity.setTrackTitle(text);
      } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update
      } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
        // Show error message as status text
        final String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
        // An error broadcast without a message leaves the title unchanged.
        if (message != null) {
          activity.setTrackTitle(message);
        }
      }
    }
  }
}
