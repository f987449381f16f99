/*
 * Scrolls the given ScrollView to Radio56362's saved trackInfoScrollY, with the horizontal offset
 * fixed at 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
	final Radio56362 radio;
	final ScrollView view;

	ScrollToRunnable(Radio56362 activity, ScrollView view) {
		this.radio = activity;
		this.view = view;
	}

	public final void run() {
		this.view.scrollTo(0, radio.trackInfoScrollY);
	}
}
