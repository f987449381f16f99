/*
 * Removes dialog 3 from the radio and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

/**
 * Track Info Error Toast.
 */
final class TrackInfoErrorToast implements Runnable {
	/** The Radio. */
	final Radio56345 radio;

	TrackInfoErrorToast(final Radio56345 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
