package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears the track info flag of Radio56344 when the dialog's button is pressed.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
	/** The radio. */
	final Radio56344 radio;

	OkClickListener(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.radio.showingTrackInfo = false;
	}
}
