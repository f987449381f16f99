/*
 * Copies the service's position into the seek bar and the elapsed-time text, showing 0:00 for a
 * position of -1. While the service is playing, it reposts radio.progressUpdater one second later.
 * Once playback stops, the chain ends. Without a seek bar, currentTimeView is used to post
 * instead.
 */
package com.mivorio.dev283381.app337041;

final class RadioProgressUpdater implements Runnable {
	final Radio56347 radio;

	RadioProgressUpdater(final Radio56347 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (null != this.radio.audioService) {
			if (null != this.radio.seekBar) {
				final int position = this.radio.audioService.getPosition();
				if (position != -1) {
					this.radio.seekBar.setProgress(position);
					this.radio.setElapsedTime(TimeFormatter.format(position));
				} else {
					this.radio.seekBar.setProgress(position);
					this.radio.setElapsedTime("0:00");
				}

				if (this.radio.audioService.isPlaying()) {
					this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
				}
			} else {
				final int position = this.radio.audioService.getPosition();
				if (position != -1) {

					this.radio.setElapsedTime(TimeFormatter.format(position));
				} else {

					this.radio.setElapsedTime("0:00");
				}

				if (this.radio.audioService.isPlaying()) {
					this.radio.currentTimeView.postDelayed(
							this.radio.progressUpdater, 1000L);
				}
			}
		}
	}
}
