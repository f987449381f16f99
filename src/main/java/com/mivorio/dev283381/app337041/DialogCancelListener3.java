/*
 * Cancelling the track info dialog clears radio.showingTrackInfo.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
	final Radio56364 radio;
	
	DialogCancelListener3(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
