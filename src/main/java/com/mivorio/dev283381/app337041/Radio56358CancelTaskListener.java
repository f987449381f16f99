/*
 * On dialog cancel, if a track-info task is running, interrupts and drops it, clears trackInfoItem
 * and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56358CancelTaskListener implements DialogInterface.OnCancelListener {

	Radio56358CancelTaskListener(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.radio.trackInfoTask != null) {
			this.radio.trackInfoTask.cancel(true);
			this.radio.trackInfoTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
