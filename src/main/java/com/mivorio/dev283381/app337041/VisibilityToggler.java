/*
 * Blinks timeCurrentView of Radio56363: each run shows the view if pendingReload is true, hides it
 * otherwise, then inverts the flag.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class VisibilityToggler implements Runnable {
	final Radio56363 radio;

	VisibilityToggler(Radio56363 activity) {
		this.radio = activity;
	}

	public final void run() {
		// With no view, the flag is not inverted either, so the phase resumes where it stopped.
		if (this.radio.timeCurrentView != null) {
			if (this.radio.pendingReload) {
				this.radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			this.radio.pendingReload = (!this.radio.pendingReload);
		}
	}
}
