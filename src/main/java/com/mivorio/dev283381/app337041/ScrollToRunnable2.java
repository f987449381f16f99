/*
 * Scrolls the given ScrollView to Radio56363's saved trackInfoScrollY, with the horizontal offset
 * fixed at 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
	final Radio56363 radio;
	final ScrollView view;

	ScrollToRunnable2(Radio56363 activity, ScrollView view) {
		this.radio = activity;
		this.view = view;
	}

	public final void run() {
		this.view.scrollTo(0, radio.trackInfoScrollY);
	}
}
