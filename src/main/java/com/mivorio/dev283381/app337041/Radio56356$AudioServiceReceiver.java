/*
 * Applies the playback service's broadcasts to Radio56356, but only while the activity's playlist
 * is the one the service holds. State changes update the play and pause buttons, the seek bar and
 * the title, and redraw the list. They also drive the blinking time: progressTimer starts on
 * Paused and stops on the other handled states. Position, now-playing text and error broadcasts
 * update only the time or the title.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56356$AudioServiceReceiver extends BroadcastReceiver {

	final Radio56356 radio;

	public Radio56356$AudioServiceReceiver(Radio56356 podcastActivity) {
		this.radio = podcastActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (radio.isPlayingPlaylist()) {
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE",
						0);

				// The state extra must name a PlaybackState constant; valueOf throws on null or on
				// an unknown name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (radio.audioService != null) {
						radio.setTrackTitle(radio.audioService
								.getNowPlayingText());
					}
					radio.updatePlayControls(true);

					// After the blink timer stops, the time view is set visible whatever phase the
					// blink left it in.
					if (radio.progressTimer != null
							&& radio.timeView != null) {
						radio.progressTimer.stop();
						radio.timeView.setVisibility(View.VISIBLE);

					}

					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}

					radio.setTimeText("0:00");
					break;
				case Paused:
					radio.updatePlayControls(false);
					if (radio.progressTimer != null) {
						radio.progressTimer.start();
					}

					break;
				case Playing:
					radio.refreshPlaybackUi();
					radio.updatePlayControls(true);

					if (radio.progressTimer != null
							&& radio.timeView != null) {
						radio.progressTimer.stop();
						radio.timeView.setVisibility(View.VISIBLE);
					}

					break;
				case Stopped:
					// onStop nulls seekBar, and this is the only place it is looked up again.
					if (radio.seekBar == null) {
						radio.seekBar = (SeekBar) radio
								.findViewById(R.id.seekbar);
					}
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					radio.updatePlayControls(false);
					if (radio.progressTimer != null
							&& radio.timeView != null) {
						radio.progressTimer.stop();
						radio.timeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked unless it is null or already shows the no_track text.
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}

					break;
				default:
					break;
				}
				
				// The list is redrawn after every state broadcast, handled or not.
				BaseAdapter adapter = (BaseAdapter) radio
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (radio.seekBar != null) {
					int pos = intent
							.getIntExtra(
									"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(pos);
					radio.setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent
							.getIntExtra(
									"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Otherwise, while the service is stopped
				// and the title is something other than no_track, the title is blanked.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = radio
							.getString(R.string.no_track);
				} else if (radio.audioService != null
						&& radio.audioService.getState() == PlaybackState.Stopped
						&& radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
					trackTitle = "";
				}
				radio.setTrackTitle(trackTitle);
			} else if (!"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered but matches no branch; only ERROR reaches here, and
				// a null message leaves the title as it is.
				String error = intent
						.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				if (error != null) {
					radio.setTrackTitle(error);
				}
			}

		}
	}

}
