/*
 * Turns audio service broadcasts into updates of the radio screen's controls. onReceive acts only
 * while the screen's playlist matches the one the service is playing. It then switches on the
 * intent action: playback state changes set the play/pause buttons, the blinking progress
 * indicator, the seek bar and the time text; position updates move the seek bar and the clock;
 * now-playing text and error messages go to the track title. The screen registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56349$AudioServiceReceiver extends BroadcastReceiver {
	final Radio56349 radio;

	public Radio56349$AudioServiceReceiver(Radio56349 radio) {
		this.radio = radio;
	}

	/**
	 * Turns the state extra into a PlaybackState. Both a missing extra and a name that matches no
	 * constant give null, so onReceive can ignore the broadcast instead of letting valueOf throw.
	 */
	private static PlaybackState parseState(String name) {
		if (name == null) return null;
		try {
			return PlaybackState.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This guard runs before the action is checked, so every action is dropped while another
		// playlist owns the service, error messages included.
		if (!radio.isCurrentPlaylist()) return; // only updates for the playlist this screen shows
		
		if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
			String playerStateName = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
			intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
			PlaybackState playerState = parseState(playerStateName);
			// A missing or unknown state ends handling here, and the list is then not refreshed
			// either.
			if (playerState == null) return;
			switch (playerState) {
			// The track is about to start: the title comes from the service, the pause button is
			// shown, the blinking stops, and the seek bar and clock go back to 0:00.
			case Preparing:
				if (radio.audioService != null) {
					radio.setTrackTitle(radio.audioService.getNowPlayingText());
				}
				radio.setPlaybackButtons(true);
				if (radio.progressIndicator != null && radio.timeText != null) {
					radio.progressIndicator.stop();
					radio.timeText.setVisibility(View.VISIBLE);
				}
				if (radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
				radio.setTimeText("0:00");
				break;
			// Passing false shows the play button, and the progress indicator starts blinking to
			// mark the paused position.
			case Paused:
				radio.setPlaybackButtons(false);
				if (radio.progressIndicator != null) {
					radio.progressIndicator.start();
				}
				break;
			case Playing:
				// updateNowPlaying also posts the time updater while the service reports that it
				// is playing, so the clock keeps running.
				radio.updateNowPlaying();
				radio.setPlaybackButtons(true);
				if (radio.progressIndicator != null && radio.timeText != null) {
					radio.progressIndicator.stop();
					radio.timeText.setVisibility(View.VISIBLE);
				}
				break;
			case Stopped:
				// The screen's onStop sets seekBar to null, so it is looked up again here before
				// it is reset.
				if (radio.seekBar == null) {
					radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
				}
				if (radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
				radio.setTimeText("0:00");
				radio.setPlaybackButtons(false);
				if (radio.progressIndicator != null && radio.timeText != null) {
					radio.progressIndicator.stop();
					radio.timeText.setVisibility(View.VISIBLE);
				}
				// The title is cleared unless it already shows the no-track string, so that
				// placeholder stays on screen.
				if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
					radio.setTrackTitle("");
				}
				break;
			default:
				break;
			}
			
			// Refresh the list so the current item is shown with its new state
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
    else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
        // The clock is updated whether or not a seek bar exists; the same extra value feeds both
        // the bar and TimeFormatter.
        if (radio.seekBar != null) {
        	int seekPos = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
        	radio.seekBar.setProgress(seekPos);
        	radio.setTimeText(TimeFormatter.format(seekPos));
        }
        else {
        	int seekPos = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
        	radio.setTimeText(TimeFormatter.format(seekPos));
        }
    }
    else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	String text = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
    	// An empty or missing text becomes the no-track string. Otherwise, while the service is
    	// stopped and the title does not already show that string, the title is cleared instead.
    	if (text == null || text.length() == 0) {
    		text = radio.getString(R.string.no_track);
    	}
    	else if (radio.audioService != null) {
        	if (PlaybackState.Stopped == radio.audioService.getState()) {
        		if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
        			text = "";
        		}
        	}
    	}
    	radio.setTrackTitle(text);
    }
    else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
    	// Nothing to do.
    }
    else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
    	// Error text goes to the track title line; an error broadcast without a message leaves the
    	// title unchanged.
    	String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
    	if (message != null) {
    		radio.setTrackTitle(message);
    	}            	
    }
	}
}
