package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Reset flag click listener.
 */
final class ResetFlagClickListener implements DialogInterface.OnClickListener {
	/** The Radio. */
	final Radio56345 radio;

	/**
	 * Instantiates a new reset flag click listener.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 */
	ResetFlagClickListener(final Radio56345 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Every button clears the flag; which is ignored, so all buttons behave the same.
		this.radio.showingTrackInfo = false;
	}
}
