package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Resets the track info flag when the dialog is cancelled.
 */
final class ResetFlagCancelListener implements DialogInterface.OnCancelListener {
	/** The Radio. */
	final Radio56345 radio;

	ResetFlagCancelListener(final Radio56345 parentRadio) {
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
		// Cancelling the dialog clears the flag that was set when the track info dialog was shown.
		this.radio.showingTrackInfo = false;
	}
}
