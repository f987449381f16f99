/*
 * Shows the audio service's position in Radio56362 once. While the service is playing, it posts
 * progressRunnable again after 1000 ms. If audioService is null, it does nothing and schedules
 * nothing.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdater2 implements Runnable {
	final Radio56362 radio;

	ProgressUpdater2(Radio56362 activity) {
		this.radio = activity;
	}

	public final void run() {
		if (this.radio.audioService != null) {
			if (this.radio.progressSeekBar != null) {
				int pos = radio.audioService.getPosition();
				// A position of -1 is still written to the seek bar, but the time text reads 0:00.
				if (pos != -1) {
					radio.progressSeekBar.setProgress(pos);
					radio.setTimeText(TimeFormatter.format(pos));
				} else {
					radio.progressSeekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}
				// When the service is not playing, no repost is scheduled, so updates stop until
				// the runnable is posted again.
				if (this.radio.audioService.isPlaying()) {
					this.radio.progressSeekBar.postDelayed(this.radio.progressRunnable, 1000L);
				}
			} else {
				int pos = radio.audioService.getPosition();
				if (pos != -1) {
					radio.setTimeText(TimeFormatter.format(pos));
				} else {
					radio.setTimeText("0:00");
				}
				if (this.radio.audioService.isPlaying()) {
					this.radio.timeCurrentView.postDelayed(this.radio.progressRunnable, 1000L);
				}
			}
		}
	}
}
