/*
 * Clears showingTrackInfo on Radio56362 when any dialog button is clicked. The button index,
 * which, is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DismissClickListener3 implements DialogInterface.OnClickListener {
	final Radio56362 radio;

	DismissClickListener3(Radio56362 activity) {
		this.radio = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
