package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Cancel metadata listener.
 */
final class CancelMetadataListener implements DialogInterface.OnCancelListener {
	/** The radio. */
	final Radio56344 radio;

	/**
	 * Instantiates a new cancel metadata listener.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 */
	CancelMetadataListener(final Radio56344 parentRadio) {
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
		// Acts only while a track info task exists. The task is cancelled with interruption before
		// the task and item are cleared and dialog 3 is removed.
		if (this.radio.trackInfoTask != null) {
			this.radio.trackInfoTask.cancel(true);
			this.radio.trackInfoTask = null;
			this.radio.trackInfoItem = null;
			this.radio.removeDialog(3);
		}
	}
}
