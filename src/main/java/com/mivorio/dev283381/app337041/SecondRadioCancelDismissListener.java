/*
 * Cancelling the dialog clears showingTrackInfo, which the track-info callbacks set just before
 * calling showDialog(2).
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class SecondRadioCancelDismissListener implements DialogInterface.OnCancelListener {
	final Radio56347 radio;

	SecondRadioCancelDismissListener(final Radio56347 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface di) {
		this.radio.showingTrackInfo = false;
	}
}
