/*
 * Shows the audio service's playback position on the seek bar and time text. While the service is
 * playing, it posts progressUpdater again after 1000 ms. With no seek bar only the text is
 * updated. Nothing happens without a service.
 */
package com.mivorio.dev283381.app337041;

final class Radio56358ProgressRunnable implements Runnable {

	Radio56358ProgressRunnable(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void run() {
		if (this.radio.audioService != null) {
			if (this.radio.seekBar != null) {
				int position = this.radio.audioService.getPosition();
				// A position of -1 shows "0:00", though the seek bar still receives -1 as its
				// progress.
				if (position != -1) {
					this.radio.seekBar.setProgress(position);
					this.radio.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.radio.seekBar.setProgress(position);
					this.radio.setCurrentTimeText("0:00");
				}
				if (this.radio.audioService.isPlaying()) {
					this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
				}
			} else {
				int position = this.radio.audioService.getPosition();
				if (position != -1) {
					this.radio.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.radio.setCurrentTimeText("0:00");
				}
				// Without a seek bar the repost goes through currentTimeView, which must then be
				// non-null.
				if (this.radio.audioService.isPlaying()) {
					this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000L);
				}
			}
		}
	}
}
