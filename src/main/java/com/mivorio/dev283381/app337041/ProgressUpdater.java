/*
 * Refreshes the seek bar and elapsed-time text from the audio service's position and reposts
 * radio.timeUpdater one second later while playback continues; once playback stops, or with no
 * audio service, the chain ends.
 */
package com.mivorio.dev283381.app337041;

// Updates the stream progress bar at one second intervals
final class ProgressUpdater implements Runnable {
	private final Radio56348 radio;
	
	ProgressUpdater(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService != null) {
			if(radio.seekBar != null) {
				int pos = radio.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if(pos != -1) {
					radio.seekBar.setProgress(pos);
					radio.setTimeText(TimeFormatter.format(pos));
				}
				else {
					radio.seekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}
				
				if(radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
				}
			}
			else {
				int pos = radio.audioService.getPosition();
				if(pos != -1) {
					radio.setTimeText(TimeFormatter.format(pos));
				}
				else {
					radio.setTimeText("0:00");
				}
				if(radio.audioService.isPlaying()) {
					radio.timeText.postDelayed(radio.timeUpdater, 1000);
				}
			}
		}
	}
}
