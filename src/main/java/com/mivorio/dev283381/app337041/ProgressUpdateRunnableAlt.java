/*
 * Copies the audio service's position into the seek bar, when there is one, and into the elapsed
 * text, then re-posts positionUpdater one second later while the service is playing, so updates
 * repeat until playback stops.
 */
package com.mivorio.dev283381.app337041;

/**
 * Progress update runnable.
 */
final class ProgressUpdateRunnableAlt implements Runnable {
	/** The radio. */
	final Radio56346 radio;

	ProgressUpdateRunnableAlt(final Radio56346 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		int currentPosition;
		if (this.radio.audioService != null) {
			if (this.radio.seekBar != null) {
				currentPosition = this.radio.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the text shows 0:00
				// instead of a formatted time.
				if (currentPosition != -1) {
					this.radio.seekBar.setProgress(currentPosition);
					this.radio.setElapsedText(TimeFormatter
							.format(currentPosition));
				} else {
					this.radio.seekBar.setProgress(currentPosition);
					this.radio.setElapsedText("0:00");
				}
				if (this.radio.audioService.isPlaying()) {
					this.radio.seekBar.postDelayed(
							this.radio.positionUpdater, 1000L);
				}
			} else {
				currentPosition = this.radio.audioService.getPosition();
				if (currentPosition != -1) {
					this.radio.setElapsedText(TimeFormatter
							.format(currentPosition));
				} else {
					this.radio.setElapsedText("0:00");
				}
				if (this.radio.audioService.isPlaying()) {
					// Without a seek bar the repeat is posted on timeText.
					this.radio.timeText.postDelayed(this.radio.positionUpdater,
							1000L);
				}
			}
		}
	}
}
