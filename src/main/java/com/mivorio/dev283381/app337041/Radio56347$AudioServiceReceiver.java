/*
 * Turns the audio service's broadcasts into changes on the Radio56347 screen: play/pause buttons,
 * track title, elapsed time, seek bar and list rows. The receiver writes straight into the
 * activity's package-private fields and calls its helpers. It reacts only while the activity's
 * playlist is the one the service holds, so broadcasts about another playlist leave this screen
 * alone. Radio56347 registers it in onStart and unregisters it in onStop, so no updates arrive
 * while the activity is stopped.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56347$AudioServiceReceiver extends BroadcastReceiver {

	final Radio56347 owner;

	public Radio56347$AudioServiceReceiver(Radio56347 activity) {
		super();
		this.owner = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist only checks that the service holds a playlist matching the activity's,
		// so every action below is ignored while the service is busy with a different list.
		if (owner.isPlayingPlaylist()) {
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				int resourceType = intent
						.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				boolean showPause = true;
				// Enum.valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException if it names no constant.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
				// A new track is starting, so the title comes from the service and the seek bar
				// and clock are reset to zero. The ticker is stopped and the time view shown only
				// when both objects exist.
				case Preparing:
					if (owner.audioService != null) {
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
					}
					showPause = true;
					owner.updatePlayPauseButtons(showPause);
					if (owner.progressTicker != null) {
						if (owner.currentTimeView != null) {
							owner.progressTicker.stop();
							owner.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}
					owner.setElapsedTime("0:00");
					break;

				// The ticker is started only for the paused state, and the Preparing, Playing and
				// Stopped cases stop it again.
				case Paused:
					showPause = false;
					owner.updatePlayPauseButtons(showPause);
					if (owner.progressTicker != null) {
						owner.progressTicker.start();
					}
					break;

				case Playing:
					// updatePlaybackUi refreshes the title and the clock, and schedules the
					// once-a-second progress updater while the service reports it is playing.
					owner.updatePlaybackUi();
					showPause = true;
					owner.updatePlayPauseButtons(showPause);
					if (owner.progressTicker != null) {
						if (owner.currentTimeView != null) {
							owner.progressTicker.stop();
							owner.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case Stopped:
					// onStop clears the seekBar field, so it is looked up again here before being
					// reset.
					if (owner.seekBar == null) {
						owner.seekBar = (SeekBar) owner
								.findViewById(R.id.seekbar);
					}
					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}
					owner.setElapsedTime("0:00");
					showPause = false;
					owner.updatePlayPauseButtons(showPause);
					if (owner.progressTicker != null) {
						if (owner.currentTimeView != null) {
							owner.progressTicker.stop();
							owner.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is blanked unless it already shows the no_track text. A null
					// statusText skips this step.
					if (owner.statusText != null
							&& !owner.statusText.equals(owner.getString(R.string.no_track))) {
						owner.setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so the list can reflect the new state
				// of the current track.
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Both branches format the same SEEK_POSITION (default 0). The seek bar moves only
				// when it is known, but the clock text is updated either way.
				if (owner.seekBar != null) {
					int seekPosition = intent
							.getIntExtra(
									"com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
									0);
					owner.seekBar.setProgress(seekPosition);
					owner.setElapsedTime(TimeFormatter
							.format(seekPosition));
				} else {
					int seekPosition = intent
							.getIntExtra(
									"com.mivorio.dev283381.app337041.extra.SEEK_POSITION",
									0);
					owner.setElapsedTime(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no_track string. A real text is
				// replaced by "" when the service is stopped and the title shows something other
				// than no_track, which matches the blanking done on Stopped.
				if (text == null || text.length() == 0) {
					text = owner.getString(R.string.no_track);
				} else {
					if (owner.audioService != null && owner.audioService.getState() == PlaybackState.Stopped
							&& owner.statusText != null
							&& !owner.statusText.equals(owner.getString(R.string.no_track))) {
						text = "";
					}
				}
				owner.setTrackTitle(text);
			} else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev283381.app337041.broadcast.ERROR"
					.equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				// A broadcast without ERROR_MESSAGE leaves the current title as it is.
				if (error != null) {
					owner.setTrackTitle(error);
				}
			}
		}
	}

}
