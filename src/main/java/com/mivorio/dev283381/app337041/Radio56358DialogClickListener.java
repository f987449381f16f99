/*
 * Any button click on the dialog clears showingTrackInfo, regardless of which button was pressed.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56358DialogClickListener implements DialogInterface.OnClickListener {

	Radio56358DialogClickListener(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.radio.showingTrackInfo = false;
	}
}
