/*
 * Each run shows or hides the radio's timeText according to its listeningEnabled flag and then
 * inverts the flag, so successive runs alternate the view.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Blinks the current time view.
 */
final class BlinkVisibilityRunnableAlt implements Runnable {
	/** The radio. */
	final Radio56346 radio;

	BlinkVisibilityRunnableAlt(final Radio56346 parentRadio) {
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
		if (this.radio.timeText != null) {
			if (this.radio.listeningEnabled) {
				this.radio.timeText.setVisibility(View.VISIBLE);
			} else {
				this.radio.timeText.setVisibility(View.INVISIBLE);
			}
			this.radio.listeningEnabled = !this.radio.listeningEnabled;
		}
	}
}
