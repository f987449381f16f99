/*
 * Shows the audio service's position in Radio56363 once through its static helpers. While the
 * service is playing, it posts timeUpdater again after 1000 ms. If audioService is null, it does
 * nothing and schedules nothing.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdater3 implements Runnable {
	final Radio56363 radio;

	ProgressUpdater3(Radio56363 activity) {
		this.radio = activity;
	}

	public final void run() {
		if (this.radio.audioService != null) {
			if (this.radio.seekBar != null) {
				int pos = radio.audioService.getPosition();
				// A position of -1 is still written to the seek bar, but the time text reads 0:00.
				if (pos != -1) {
					radio.seekBar.setProgress(pos);
					Radio56363.updateTimeText(radio, Radio56363.formatTime(pos));
				} else {
					radio.seekBar.setProgress(pos);
					Radio56363.updateTimeText(radio, "0:00");
				}
				// When the service is not playing, no repost is scheduled, so updates stop until
				// timeUpdater is posted again.
				if (this.radio.audioService.isPlaying()) {
					this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
				}
			} else {
				int pos = radio.audioService.getPosition();
				if (pos != -1) {
					Radio56363.updateTimeText(radio, Radio56363.formatTime(pos));
				} else {
					Radio56363.updateTimeText(radio, "0:00");
				}
				if (this.radio.audioService.isPlaying()) {
					this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
				}
			}
		}
	}
}
