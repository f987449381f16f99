/*
 * When its dialog is cancelled, it cancels Radio56362's running info task with interruption,
 * clears the task and gettingTrackInfo, and removes dialog 3. If no task is set, nothing happens.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio56362 radio;

	CancelTaskListener(Radio56362 activity) {
		this.radio = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			radio.infoTask = null;
			radio.gettingTrackInfo = null;

			radio.removeDialog(3);
		}
	}
}
