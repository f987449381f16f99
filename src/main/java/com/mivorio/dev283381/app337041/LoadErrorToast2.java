/*
 * Removes dialog 3 of Radio56363 and shows the unable-to-get-track-info message as a toast.
 * Duration 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class LoadErrorToast2 implements Runnable {
	final Radio56363 radio;

	LoadErrorToast2(Radio56363 activity) {
		this.radio = activity;
	}

	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
