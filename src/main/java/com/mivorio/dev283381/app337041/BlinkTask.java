package com.mivorio.dev283381.app337041;

import android.view.View;

// Toggles the time display's visibility so that it blinks
final class BlinkTask implements Runnable {
	private final Radio56348 radio;
	
	BlinkTask(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// With no time view this does nothing and debugFlag does not flip.
		if(radio.currentTimeView != null) {
			if(radio.debugFlag) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipping the flag makes successive runs alternate between visible and invisible.
			radio.debugFlag = !radio.debugFlag;
		}
	}
}
