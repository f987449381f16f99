/*
 * Error path for a track-info fetch. It removes dialog 3 and shows a long toast saying the details
 * could not be fetched.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class RadioTrackInfoErrorToast implements Runnable {
	final Radio56346 radio;

	RadioTrackInfoErrorToast(final Radio56346 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
