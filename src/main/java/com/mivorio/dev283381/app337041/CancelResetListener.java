package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

// Listener that resets track info dialog state when dialog is cancelled
final class CancelResetListener implements DialogInterface.OnCancelListener {
	private final Radio56348 radio;
	
	CancelResetListener(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cleared on cancel so showingTrackInfo matches the dialog being gone.
		radio.showingTrackInfo = false;
	}
}
