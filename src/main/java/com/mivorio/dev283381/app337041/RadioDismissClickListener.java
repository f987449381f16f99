/*
 * Button handler that only clears showingTrackInfo. The same happens for every button, since the
 * which argument is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class RadioDismissClickListener implements DialogInterface.OnClickListener {
	final Radio56346 radio;

	RadioDismissClickListener(final Radio56346 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.radio.showingTrackInfo = false;
	}
}
