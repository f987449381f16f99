/*
 * Removes the loading dialog and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio56364 radio;
	
	ShowTrackInfoErrorRunnable(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
