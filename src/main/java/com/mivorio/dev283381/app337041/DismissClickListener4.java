/*
 * Clears showingTrackInfo on Radio56363 when any dialog button is clicked. The button index,
 * which, is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DismissClickListener4 implements DialogInterface.OnClickListener {
	final Radio56363 radio;

	DismissClickListener4(Radio56363 activity) {
		this.radio = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
