/*
 * Copies the service position into Radio56344's seek bar and time text. While playback continues,
 * it posts the radio's positionUpdater again one second later.
 */
package com.mivorio.dev283381.app337041;

/**
 * Shows the player's position on Radio56344's seek bar and time view.
 */
final class PositionUpdater implements Runnable {
	/** The radio. */
	final Radio56344 radio;

	PositionUpdater(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void run() {
		if (this.radio.audioService != null) {
			final int currentPosition = this.radio.audioService.getPosition();
			if (this.radio.seekBar != null) {
				this.radio.seekBar.setProgress(currentPosition);
			}
			this.radio.setTimeText(currentPosition != -1 ? TimeFormatter
					.format(currentPosition) : "0:00");
			// The repost needs both a playing service and a time view, so pausing or a null view
			// ends the chain until something posts it again.
			if (this.radio.audioService.isPlaying() && this.radio.timeCurrentView != null) {
				this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000L);
			}
		}
	}
}
