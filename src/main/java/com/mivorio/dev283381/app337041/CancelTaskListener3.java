/*
 * When the loading dialog is cancelled, cancels any pending decode task, clears it and the loading
 * item, and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
	final Radio56364 radio;
	
	CancelTaskListener3(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.decodeTask != null) {
			radio.decodeTask.cancel(true);
			radio.decodeTask = null;
			radio.loadingItem = null;
			radio.removeDialog(3);
		}
	}
}
