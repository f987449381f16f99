/*
 * Each run flips currentTimeView between visible (0) and invisible (4), using startPlaybackPending
 * as the phase. Nothing happens while the view is null.
 */
package com.mivorio.dev283381.app337041;

final class Radio56358BlinkRunnable implements Runnable {

	Radio56358BlinkRunnable(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void run() {
		if (this.radio.currentTimeView != null) {
			if (this.radio.startPlaybackPending) {
				this.radio.currentTimeView.setVisibility(0);
			} else {
				this.radio.currentTimeView.setVisibility(4);
			}
			this.radio.startPlaybackPending = (!this.radio.startPlaybackPending);
		}
	}
}
