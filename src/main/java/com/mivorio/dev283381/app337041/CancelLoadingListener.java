/*
 * When the dialog it listens to is cancelled, a pending track-info task is cancelled, the pending
 * task and item are cleared, and dialog 3 is removed; with no pending task nothing happens.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

// Listener that cancels track info loading operation
final class CancelLoadingListener implements DialogInterface.OnCancelListener {
	private final Radio56348 radio;
	
	CancelLoadingListener(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if(radio.currentTask != null) {
			radio.currentTask.cancel(true);
			radio.currentTask = null;
			radio.trackInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
