/*
 * When its dialog is cancelled, it clears showingTrackInfo on Radio56363 so the track info no
 * longer counts as shown.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
	final Radio56363 radio;

	DismissCancelListener2(Radio56363 activity) {
		this.radio = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
