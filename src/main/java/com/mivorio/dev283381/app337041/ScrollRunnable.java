/*
 * Scrolls the given view to x 0 and the saved trackInfoScrollY, which is read when run rather than
 * when constructed.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

// Scrolls track info dialog to saved position
final class ScrollRunnable implements Runnable {
	private final Radio56348 radio;
	private final ScrollView scrollView;
	
	ScrollRunnable(Radio56348 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
