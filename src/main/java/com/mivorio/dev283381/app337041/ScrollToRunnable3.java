/*
 * Scrolls the given ScrollView vertically to radio.trackInfoScrollY, keeping the horizontal offset
 * at 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToRunnable3 implements Runnable {
	final Radio56364 radio;
	final ScrollView view;
	
	ScrollToRunnable3(Radio56364 radio, ScrollView view) {
		this.radio = radio;
		this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}
}
