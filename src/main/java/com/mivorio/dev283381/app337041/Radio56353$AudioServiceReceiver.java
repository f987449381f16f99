/*
 * Turns broadcasts from the audio service into updates of the radio activity's screen, and drops
 * them unless isPlaylistActive confirms the service holds the activity's own playlist. Error
 * broadcasts put their message into the title. State changes set the play and pause buttons, the
 * loading animator, the seek bar and the time text, then redraw the list rows. Position broadcasts
 * move the seek bar and the time text. Now-playing text broadcasts set the title. The receiver
 * reads and writes the activity's package-visible fields directly instead of going through
 * setters.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56353$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio56353 radio;

    public Radio56353$AudioServiceReceiver(Radio56353 radio) {
    	this.radio = radio;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Broadcasts about another playlist are ignored, so this screen only mirrors playback of
		// the list it shows.
		if (radio.isPlaylistActive()) {
			
			if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
				
				String message = 
					intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

				if (message != null) {
					radio.setTrackTitle(message);
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateStr =
					intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for any other name and for a missing extra.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				
				switch (state) {
					
					// Preparing marks playback as running so pause shows, then resets the seek bar
					// and the time to the start.
					case Preparing:
						if (radio.audioService != null) {
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						radio.updatePlayPauseButtons(true);
						if (radio.loadingAnimator != null &&
							radio.currentTimeView != null) {
							radio.loadingAnimator.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTimeText("0:00");
						break;
						
					case Playing:
						radio.updateNowPlaying();
						radio.updatePlayPauseButtons(true);
						if (radio.loadingAnimator != null &&
							radio.currentTimeView != null) {
							radio.loadingAnimator.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// Paused is the only state that starts the loading animator; every other
					// handled state stops it and makes the time view visible again.
					case Paused:
						radio.updatePlayPauseButtons(false);
						if (radio.loadingAnimator != null) {
							radio.loadingAnimator.start();
						}
						break;
						
					case Stopped:
						// onStop clears the seek bar field, so it is looked up again here before
						// being reset.
						if (radio.seekBar == null) {
							radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
						}
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTimeText("0:00");
						radio.updatePlayPauseButtons(false);
						if (radio.loadingAnimator != null &&
							radio.currentTimeView != null) {
							radio.loadingAnimator.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
						// A title that already holds the no-track string, or no title at all, is
						// left as it is; any other title is blanked.
						if (radio.statusText != null &&
							!radio.statusText.equals(radio.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;
						default:
							break;
				}
				
				// Rows are redrawn after every state change so they reflect the new playback
				// state.
				BaseAdapter baseAdapter =
					(BaseAdapter)radio.getListAdapter();

				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
				
				// The same position value drives the seek bar progress and the formatted time;
				// without a seek bar only the time text changes.
				if (radio.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					radio.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text = 
					intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				
				// Non-empty text is blanked while the service is stopped, which matches the
				// Stopped case above; null or empty text becomes the no-track string.
				if (text != null && text.length() != 0) {
					
					// Keep the title cleared after stop
					if (radio.audioService != null && 
						radio.audioService.getState() == PlaybackState.Stopped &&
						radio.statusText != null &&
						!radio.statusText.equals(radio.getString(R.string.no_track))) {
						
						text = "";
					}
				}
				else {
					text = radio.getString(R.string.no_track);
				}
				
				radio.setTrackTitle(text);
			}
		}
	}
}
