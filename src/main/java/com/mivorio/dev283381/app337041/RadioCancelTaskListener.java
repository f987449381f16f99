/*
 * On dialog cancel, calls cancel(true) on the running currentTask, forgets the task and its item,
 * and removes dialog 3. With no task set, it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class RadioCancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio56346 radio;

	RadioCancelTaskListener(final Radio56346 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface di) {
		if (null != this.radio.currentTask) {
			this.radio.currentTask.cancel(true);
			this.radio.currentTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
