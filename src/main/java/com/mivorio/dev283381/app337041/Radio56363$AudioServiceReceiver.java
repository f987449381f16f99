/*
 * Turns playback broadcasts from the audio service into view updates on the owning Radio56363
 * activity. The activity registers it in onStart for state, position, now-playing text, track and
 * error actions and unregisters it in onStop. Every action is ignored unless the service holds the
 * activity's own playlist. Work is done through the activity's package-visible fields and its
 * static helpers such as updateTrackTitle, showPlayingState and updateTimeText.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56363$AudioServiceReceiver extends BroadcastReceiver {
	final Radio56363 activity;
	
	public Radio56363$AudioServiceReceiver(Radio56363 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist played by the same service must not touch this screen,
		// so everything below is skipped unless the service holds this activity's playlist.
		boolean useMusicController = activity.isPlaylistPlaying();
		
		if (useMusicController) {
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev283381.app337041.extra.STATE");
				
				// The player type extra is read, but its value is discarded.
				intent.getIntExtra(
						"com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				
				// A missing state name returns before the list refresh at the end of this branch.
				if (stateName == null)
					return;
				
				PlaybackState stateEnum;
				
				// The extra carries an enum constant name, so "Playing" maps to
				// PlaybackState.Playing; any unknown name returns quietly instead of throwing.
				try {
					stateEnum = PlaybackState.valueOf(
							stateName);
				} catch (IllegalArgumentException e) {
					return;
				}
				
				switch (stateEnum) {
					// A new track is starting: the title comes from the service when it is bound,
					// and the seek bar and time text go back to zero.
					case Preparing:
						if (activity.audioService != null)
							Radio56363.updateTrackTitle(activity,
									activity.audioService.getNowPlayingText());
						
						Radio56363.showPlayingState(activity, true);
						Radio56363.resumeTimeDisplay(activity);
						
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						
						Radio56363.updateTimeText(activity, "0:00");
						break;
					case Playing:
						Radio56363.showsSeekBar();
						Radio56363.showsElapsedTime();
						activity.refreshPlaybackUi();
						Radio56363.showPlayingState(activity, true);
						Radio56363.resumeTimeDisplay(activity);
						break;
					// pauseTimeDisplay starts the seekUpdater controller, and the Playing,
					// Preparing and Stopped cases undo this through resumeTimeDisplay, which stops
					// it and makes the time view visible.
					case Paused:						
						Radio56363.showPlayingState(activity, false);
						Radio56363.pauseTimeDisplay(activity);
						break;
					case Stopped:						
						Radio56363.resetProgress(activity);
						Radio56363.showPlayingState(activity, false);
						Radio56363.resumeTimeDisplay(activity);
						
						// The title is blanked only when it shows something other than the
						// no_track text, so a stopped player keeps that placeholder.
						if (activity.statusText != null
								&& !activity.statusText.equals(
								activity.getString(R.string.no_track))) {
							Radio56363.updateTrackTitle(activity, "");
						}
						
						break;
					default:
						break;
				}
				
				// Every recognised state ends here, so the list rows redraw to show the new
				// current track and its state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				
				// Either way the position in the extra (0 when absent) is formatted with
				// formatTime; it is also written to the seek bar when the activity has one.
				if (activity.seekBar != null) {
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(seekPosition);
					
					Radio56363.updateTimeText(activity,
							Radio56363.formatTime(seekPosition));
				} else {
					Radio56363.showsElapsedTime();
					
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					
					String t = Radio56363.formatTime(seekPosition);
					Radio56363.updateTimeText(activity, t);
				}
			} else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio56363.showsNowPlayingText();
				
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty text is blanked when the
				// service is stopped and the title currently shows something other than no_track,
				// matching the title clearing in the Stopped case.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else if (activity.audioService != null &&
						activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(
						activity.getString(R.string.no_track))) {
					nowPlaying = "";
				}

				Radio56363.updateTrackTitle(activity, nowPlaying);
			} else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED"
							.equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; a missing message leaves
				// the title as it is.
				String error = intent.getStringExtra(
						"com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

				if (error != null) {
					Radio56363.updateTrackTitle(activity, error);
				}
			}
		}
	}
}
