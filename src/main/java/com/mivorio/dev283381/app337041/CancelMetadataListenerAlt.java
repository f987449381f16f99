package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Cancels the running track info task.
 */
final class CancelMetadataListenerAlt implements DialogInterface.OnCancelListener {
	/** The radio. */
	final Radio56345 radio;

	/**
	 * Instantiates a new cancel metadata listener.
	 * 
	 * @param parentRadio
	 *            the radio
	 */
	CancelMetadataListenerAlt(final Radio56345 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnCancelListener#onCancel(android.content
	 * .DialogInterface)
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Acts only while activeTask exists. The task is cancelled with interruption, then the
		// task and item are cleared before dialog 3 is removed.
		if (this.radio.activeTask != null) {
			this.radio.activeTask.cancel(true);
			this.radio.activeTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
