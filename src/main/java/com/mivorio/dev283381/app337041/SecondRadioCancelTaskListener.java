/*
 * On dialog cancel, calls cancel(true) on the running pendingTask, forgets the task and its item,
 * and removes dialog 3. With no task pending, it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class SecondRadioCancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio56347 radio;

	SecondRadioCancelTaskListener(final Radio56347 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface di) {
		if (null != this.radio.pendingTask) {
			this.radio.pendingTask.cancel(true);
			this.radio.pendingTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
