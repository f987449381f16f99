package com.mivorio.dev283381.app337041;

import android.widget.Toast;

/**
 * Tells that Radio56344 has no track to describe.
 */
final class NoTrackPoster implements Runnable {
	/** The radio. */
	final Radio56344 radio;

	NoTrackPoster(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing a long toast with the error text.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
