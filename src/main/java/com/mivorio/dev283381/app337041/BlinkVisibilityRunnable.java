/*
 * Each run shows or hides the radio's current time view according to its ready flag and then
 * inverts the flag, so successive runs alternate the view.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Blinks the current time view.
 */
final class BlinkVisibilityRunnable implements Runnable {
	/** The radio. */
	final Radio56345 radio;

	BlinkVisibilityRunnable(final Radio56345 parentRadio) {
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
		// With no time view the flag is left untouched, so the phase resumes where it stopped.
		if (this.radio.currentTimeView != null) {
			if (this.radio.ready) {
				this.radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			this.radio.ready = !this.radio.ready;
		}
	}
}
