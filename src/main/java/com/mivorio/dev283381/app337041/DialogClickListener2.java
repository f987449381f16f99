/*
 * Any button click on the track info dialog clears radio.showingTrackInfo.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
	final Radio56364 radio;
	
	DialogClickListener2(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
