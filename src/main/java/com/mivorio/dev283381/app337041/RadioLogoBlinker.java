/*
 * Each run flips currentTimeView between visible and invisible, using wasPlaying as the toggle
 * bit. It does not reschedule itself, and a null view leaves the flag unchanged.
 */
package com.mivorio.dev283381.app337041;

final class RadioLogoBlinker implements Runnable {
	final Radio56347 radio;

	RadioLogoBlinker(final Radio56347 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (this.radio.currentTimeView != null) {
			if (this.radio.wasPlaying) {
				this.radio.currentTimeView.setVisibility(0);
			} else {
				this.radio.currentTimeView.setVisibility(4);
			}
			this.radio.wasPlaying = !this.radio.wasPlaying;
		}
	}
}
