package com.mivorio.dev283381.app337041;

import android.view.View;

// Toggles the time display's visibility so that it blinks
final class BlinkTaskAlt implements Runnable {
	private final Radio56349 radio;
	
	BlinkTaskAlt(Radio56349 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// With no time view this does nothing and the flag does not flip.
		if(radio.timeText != null) {
			if(radio.playOnConnect) {
				radio.timeText.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeText.setVisibility(View.INVISIBLE);
			}
			// Flipping the flag makes successive runs alternate between visible and invisible.
			radio.playOnConnect = !radio.playOnConnect;
		}
	}
}
