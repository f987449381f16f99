package com.mivorio.dev283381.app337041;

import android.widget.Toast;

// Dismisses the progress dialog and reports that track info could not be loaded
final class TrackInfoFailedNotifier implements Runnable {
	private final Radio56348 radio;
	
	TrackInfoFailedNotifier(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
