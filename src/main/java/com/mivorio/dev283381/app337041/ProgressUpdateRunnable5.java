/*
 * Refreshes the playback position once: it updates the seek bar, if there is one, and the current
 * time text. While the service is playing, it posts radio.progressUpdater one second later, on the
 * seek bar or otherwise on the time view. It does nothing without an audio service.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdateRunnable5 implements Runnable {
	final Radio56364 radio;
	
	ProgressUpdateRunnable5(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService == null) {
			return;
		}
		
		if (radio.seekBar != null) {
			final int currentTime = radio.audioService.getPosition();
			
			// A position of -1 is still passed to the seek bar, but the text shows 0:00 instead of
			// a formatted time.
			if (currentTime != -1) {
				radio.seekBar.setProgress(currentTime);
				radio.setTimeText(TimeFormatter.format(currentTime));
			} else {
				radio.seekBar.setProgress(currentTime);
				radio.setTimeText("0:00");
			}

			if (radio.audioService.isPlaying()) {
				// Reposting only while playing keeps the updates running each second and lets them
				// stop once playback stops.
				radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
			}
		} else {
			// With no seek bar, the time view does the reposting.
			final int currentTime = radio.audioService.getPosition();
			
			if (currentTime != -1) {
				radio.setTimeText(TimeFormatter.format(currentTime));
			} else {
				radio.setTimeText("0:00");
			}

			if (radio.audioService.isPlaying()) {
				radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
			}
		}
	}
}
