package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears the track info flag of Radio56344 when the track info dialog is cancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	/** The radio. */
	final Radio56344 radio;

	DialogCancelListener(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.radio.showingTrackInfo = false;
	}
}
