/*
 * Turns audio service broadcasts into screen updates for the owning activity, but only while the
 * service holds the activity's own playlist; otherwise every broadcast is dropped. STATE_CHANGED
 * switches on the PlaybackState named in its extra to set the title, buttons, seek bar and time
 * text, then redraws the list. POSITION_CHANGED moves the seek bar and time text.
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title. All state it reads or writes lives on the
 * owner, chiefly seekBar, statusText and audioService.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56355$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views and fields are updated; it is read on every broadcast.
	 */
	final Radio56355 owner;

	public Radio56355$AudioServiceReceiver(Radio56355 owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Receive updates when the playlist is playing.
		if (owner.isPlaylistPlaying()) {
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// include a valid state name.
				PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state) {
				// Preparing takes the title from the service, shows pause, stops the blink and
				// zeroes the seek bar and time.
				case Preparing:
					if (owner.audioService != null) {
						String nowPlayingText = owner.audioService
								.getNowPlayingText();
						owner.setTrackTitle(nowPlayingText);
					}
					owner.updatePlayPauseButtons(true);
					// Despite its name, this stops the owner's positionTimer and makes the time
					// view visible; when the time view is still null it does nothing at all.
					Radio56355.startPositionTimer(owner);
					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}
					owner.setTimeText("0:00");
					break;

				// Stopped zeroes the seek bar and time, shows the play button and ends the blink.
				case Stopped:
					Radio56355.resetSeekBar(owner);
					owner.updatePlayPauseButtons(false);
					Radio56355.startPositionTimer(owner);
					// Clear the streaming text unless it already shows
					// "no track".
					if ((owner.statusText == null)
							|| owner.statusText
									.equals(owner.getString(R.string.no_track))) {

					} else {
						owner.setTrackTitle("");
					}
					break;

				// Playing redraws from the service's live state through updatePlaybackUi, which
				// also schedules the next position update, then shows the pause button.
				case Playing:
					Radio56355.isAutoPlayEnabled();
					Radio56355.isTimeDisplayEnabled();
					owner.updatePlaybackUi();
					owner.updatePlayPauseButtons(true);
					Radio56355.startPositionTimer(owner);
					break;

				case Paused:
					owner.updatePlayPauseButtons(false);
					// The time blinks while paused.
					Radio56355.stopPositionTimer(owner);
					break;

				default:
					break;
				}
				// Redrawing the list after any state change lets the rows follow the new playback
				// state; the cast requires the owner's adapter to be a BaseAdapter.
				BaseAdapter listAdapter = (BaseAdapter) owner
						.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text follows the position; a missing
				// SEEK_POSITION extra counts as position 0.
				if (owner.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
							0);
					owner.seekBar.setProgress(position);
					// Update the current time text.
					String timeText = Radio56355.formatTime(position);
					owner.setTimeText(timeText);
				} else {
					Radio56355.isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
							0);
					owner.setTimeText(Radio56355.formatTime(position));
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio56355.isNowPlayingTextEnabled();
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A non-empty text is
				// blanked when the service is stopped and the title shows something other than
				// no_track, matching the clearing done in the Stopped case.
				if ((nowPlayingText == null)
						|| nowPlayingText.length() == 0) {
					nowPlayingText = owner.getString(R.string.no_track);
				} else if (owner.audioService != null) {
					PlaybackState playbackState = owner.audioService
							.getState();
					if ((playbackState == PlaybackState.Stopped)
							&& (owner.statusText != null)
							&& !owner.statusText
									.equals(owner.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				owner.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				// A missing ERROR_MESSAGE leaves the current title unchanged.
				if (errorMessage != null) {
					owner.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
