package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

// Listener that resets track info dialog state on button click
final class ClickResetListener implements DialogInterface.OnClickListener {
	private final Radio56348 radio;
	
	ClickResetListener(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Cleared on any button, whichever whichButton is.
		radio.showingTrackInfo = false;
	}
}
