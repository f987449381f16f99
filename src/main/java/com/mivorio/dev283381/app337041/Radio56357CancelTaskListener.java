/*
 * On dialog cancel, if an item task is running, interrupts it, drops it and the pending
 * trackInfoItem, and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56357CancelTaskListener implements DialogInterface.OnCancelListener {

	Radio56357CancelTaskListener(Radio56357 radio) {
		this.radio = radio;
	}

	final Radio56357 radio;

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.radio.itemTask != null) {
			this.radio.itemTask.cancel(true);
			this.radio.itemTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
