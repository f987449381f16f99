/*
 * Any click on the dialog clears the activity's showingTrackInfo flag, whichever button (which)
 * was pressed.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class Radio56357DialogClickListener implements DialogInterface.OnClickListener {

	Radio56357DialogClickListener(Radio56357 radio) {
		this.radio = radio;
	}

	final Radio56357 radio;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.radio.showingTrackInfo = false;
	}
}
