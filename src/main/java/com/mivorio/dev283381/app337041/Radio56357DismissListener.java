/*
 * Registered as a cancel listener: cancelling the dialog clears showingTrackInfo, as a button
 * click does.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56357DismissListener implements DialogInterface.OnCancelListener {

	Radio56357DismissListener(Radio56357 radio) {
		this.radio = radio;
	}

	final Radio56357 radio;

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.radio.showingTrackInfo = false;
	}
}
