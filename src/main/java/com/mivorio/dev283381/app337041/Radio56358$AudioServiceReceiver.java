/*
 * Passes playback broadcasts from the audio service on to the radio activity's views. onReceive
 * acts only when the service is playing the activity's own playlist, then branches on the intent
 * action. State changes set the play/pause buttons, loading indicator, seek bar and time text, and
 * redraw the list. Position broadcasts move the seek bar and time, and now-playing and error
 * broadcasts replace the track title. The receiver reads and writes the activity's package-visible
 * fields directly, so those fields are state shared by both classes.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56358$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Activity whose fields and views are updated. It is set once in the constructor and
     * dereferenced in onReceive without a null check, so it must not be null.
     */
    final Radio56358 radioActivity;

    public Radio56358$AudioServiceReceiver(Radio56358 radioActivity) {
        super();
        this.radioActivity = radioActivity;
    }

    @Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // If the service is not on this playlist, ignore the broadcast.
        if (radioActivity.isServiceOnThisPlaylist()) {

            if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {
                    // While preparing, playing=true shows the pause button, the indicator stops,
                    // and the seek bar and time are reset to zero for the coming track.
                    case Preparing:
                        // Refresh title from service.
                        if (radioActivity.audioService != null) {
                            radioActivity.setTrackTitle(radioActivity.audioService.getNowPlayingText());
                        }

                        // Update the view.
                        radioActivity.updatePlayPauseButtons(true);

                        // Stop the indicator and show the time.
                        if (radioActivity.loadingIndicator != null
                                && radioActivity.currentTimeView != null) {
                            radioActivity.loadingIndicator.stop();
                            radioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (radioActivity.seekBar != null) {
                            radioActivity.seekBar.setProgress(0);
                        }

                        // Update the view.
                        radioActivity.setCurrentTimeText("0:00");
                        break;

                    // onStop clears the seekBar field, so after a restart it may be null here; it
                    // is looked up again by id before being reset.
                    case Stopped:
                        if (radioActivity.seekBar == null) {
                            radioActivity.seekBar = (SeekBar) radioActivity.findViewById(R.id.seekbar);
                        }

                        if (radioActivity.seekBar != null) {
                            radioActivity.seekBar.setProgress(0);
                        }

                        // Update the view.
                        radioActivity.setCurrentTimeText("0:00");
                        radioActivity.updatePlayPauseButtons(false);

                        // Stop the indicator and show the time.
                        if (radioActivity.loadingIndicator != null
                                && radioActivity.currentTimeView != null) {
                            radioActivity.loadingIndicator.stop();
                            radioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the display text unless it shows the "no track" message.
                        if (radioActivity.statusText == null
                                || radioActivity.statusText.equals(radioActivity.getString(R.string.no_track))) {
                        } else {
                            // After a stop, a real title is cleared. A null title or the no-track
                            // message is left as it is, so that message stays visible.
                            radioActivity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time from the service and, while the
                        // service plays, schedules the progress updater one second later.
                        radioActivity.updatePlaybackUi();

                        // Update the view.
                        radioActivity.updatePlayPauseButtons(true);

                        // Stop the indicator and show the time.
                        if (radioActivity.loadingIndicator != null
                                && radioActivity.currentTimeView != null) {
                            radioActivity.loadingIndicator.stop();
                            radioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts the loading indicator; Preparing,
                    // Stopped and Playing stop it.
                    case Paused:
                        // Update the view.
                        radioActivity.updatePlayPauseButtons(false);

                        // Start the indicator.
                        if (radioActivity.loadingIndicator != null) {
                            radioActivity.loadingIndicator.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the adapter, if available.
                BaseAdapter baseAdapter = (BaseAdapter) radioActivity.getListAdapter();
                // The adapter is cast to BaseAdapter so notifyDataSetChanged can redraw every row
                // against the new playback state. A null adapter, for example before a playlist
                // has loaded, is skipped.
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }

            // Update the seek position and time display.
            else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when absent. Without a seek bar only the
                // formatted time text is updated.
                if (radioActivity.seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
                                    0);

                    radioActivity.seekBar.setProgress(seekPosition);
                    radioActivity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
                                    0);

                    radioActivity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked when the service is stopped and the current title is something other
                // than no-track, so a stopped player keeps an empty title. Example: state Stopped
                // with title "Song A" gives ""; state Playing gives the new text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (radioActivity.audioService != null
                            && radioActivity.audioService.getState() == PlaybackState.Stopped
                            && radioActivity.statusText != null
                            && !radioActivity.statusText.equals(
                                    radioActivity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = radioActivity.getString(R.string.no_track);
                }

                radioActivity.setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            // Show the error message from the player.
            else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
                // A broadcast without an error message leaves the title unchanged.
                if (errorMessage != null) {
                    radioActivity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
