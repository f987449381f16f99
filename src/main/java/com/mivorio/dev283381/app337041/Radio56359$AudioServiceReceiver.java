/*
 * Turns AudioService broadcasts into screen updates on the Radio56359 activity it is constructed
 * with. Every action is dropped unless that activity's bound service is playing the activity's own
 * playlist. State changes set the play or pause button, the progress indicator, the seek bar, the
 * time and the title, and then redraw the list. Position changes move the seek bar and the time,
 * and now-playing text and errors replace the title. The activity registers it without a handler,
 * so it is called on the main thread, where it reads and writes the activity's package-private
 * fields and views.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56359$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose fields and views the branches read and write; it registers this receiver
     * in onStart and unregisters it in onStop.
     */
    final Radio56359 activity;

    public  Radio56359$AudioServiceReceiver(final Radio56359 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // isPlayingThisPlaylist is false when the service is unbound, when the activity has no
        // playlist, or when the service is on another playlist, so broadcasts about other playback
        // leave this screen alone.
        if ( this.activity.isPlayingThisPlaylist() ) {

            if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {

                // The extra must hold the exact name of a PlaybackState constant; valueOf throws
                // if the name is unknown or the extra is absent.
                PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

                switch (state) {

                    // Preparing resets the display for a fresh track: the title comes from the
                    // service, the pause button shows, and the seek bar and time start at zero
                    // before any position broadcast arrives.
                    case Preparing:

                        // Update the track title and show the pause button.
                        if ( this.activity.audioService != null ) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        // Stopping the indicator undoes the Paused branch, which starts it, and
                        // the time view is forced visible.
                        if ( this.activity.progressIndicator != null && this.activity.timeCurrentView != null ) {
                            this.activity.progressIndicator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ( this.activity.seekBar != null ) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;

                    case Playing:

                        // Update the track title and times.
                        activity.updatePlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        if ( this.activity.progressIndicator != null && this.activity.timeCurrentView != null ) {
                            // Make sure the current time is visible.
                            this.activity.progressIndicator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:

                        // Show the play button.
                        this.activity.updatePlayPauseButtons(false);
                        // Paused is the only state here that starts the indicator; Preparing,
                        // Playing and Stopped each stop it.
                        if ( this.activity.progressIndicator != null ) {
                            this.activity.progressIndicator.start();
                        }
                        break;

                    case Stopped:

                        // Reset track progress to 0.
                        if ( this.activity.seekBar == null ) {
                            // The activity clears seekBar in onStop, so it is looked up again by
                            // id before being reset.
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if ( this.activity.seekBar != null ) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");

                        // Show the play button.
                        this.activity.updatePlayPauseButtons(false);
                        if ( this.activity.progressIndicator != null && this.activity.timeCurrentView != null ) {
                            this.activity.progressIndicator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Only clear the track title if the no track message is not being displayed.
                        if ( this.activity.statusText != null && this.activity.statusText.equals(this.activity.getString(R.string.no_track)) == false ) {
                            this.activity.setTrackTitle("");
                        }

                        break;
                }

                // After any state change the list adapter is notified, so its rows are rebuilt
                // with the new playback state.
                BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if ( listAdapter != null ) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ( "com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {

                if ( this.activity.seekBar != null ) {
                    // The position extra defaults to 0 when absent; both branches format it with
                    // TimeFormatter for the time label, and only the seek bar update depends on
                    // the bar being present.
                    int pos = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                    this.activity.setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows the no_track message instead.
                if ( nowPlaying != null && nowPlaying.length() != 0 ) {

                    // Don't overwrite the track message while playback is stopped.
                    if ( this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped ) {
                        // While the service is stopped, incoming text is blanked when the title
                        // holds anything other than the no_track message; for example, if the
                        // title reads a station name, the new text arrives as an empty title, but
                        // if it reads no_track or statusText is null, the new text is shown.
                        if ( this.activity.statusText != null && this.activity.statusText.equals(this.activity.getString(R.string.no_track)) == false ) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do when the track changes.

            } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {

                // Replace the track title with the error.
                String error = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched.
                if (error != null) {
                    this.activity.setTrackTitle(error);
                }
            }
        }

    }
}
