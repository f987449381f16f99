/*
 * Button handler that only clears showingTrackInfo. Every button has the same effect, because the
 * which argument is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class SecondRadioDismissClickListener implements DialogInterface.OnClickListener {
	final Radio56347 radio;

	SecondRadioDismissClickListener(final Radio56347 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.radio.showingTrackInfo = false;
	}
}
