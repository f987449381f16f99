package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Blinks the current time view of Radio56344.
 */
final class ProgressCallback implements Runnable {
	/** The radio. */
	final Radio56344 radio;
	/** Whether the next run shows the view. */
	boolean show;

	ProgressCallback(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void run() {
		// Each run alternates between shown and hidden. A null view leaves the flag unchanged.
		if (this.radio.timeCurrentView != null) {
			this.radio.timeCurrentView.setVisibility(this.show ? View.VISIBLE : View.INVISIBLE);
			this.show = !this.show;
		}
	}
}
