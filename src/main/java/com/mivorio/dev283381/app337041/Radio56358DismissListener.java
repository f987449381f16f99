/*
 * Registered as a cancel listener: a cancelled dialog clears showingTrackInfo.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56358DismissListener implements DialogInterface.OnCancelListener {

	Radio56358DismissListener(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.radio.showingTrackInfo = false;
	}
}
