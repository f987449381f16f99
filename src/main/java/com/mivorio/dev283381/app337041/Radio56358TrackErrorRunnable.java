/*
 * Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class Radio56358TrackErrorRunnable implements Runnable {

	Radio56358TrackErrorRunnable(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
