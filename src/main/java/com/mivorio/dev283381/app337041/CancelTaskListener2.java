/*
 * When its dialog is cancelled, it cancels Radio56363's pending task with interruption, clears the
 * task and trackInfoItem, and removes dialog 3. If no task is set, it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Radio56363 radio;

	CancelTaskListener2(Radio56363 activity) {
		this.radio = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			radio.pendingTask = null;
			radio.trackInfoItem = null;

			radio.removeDialog(3);
		}
	}
}
