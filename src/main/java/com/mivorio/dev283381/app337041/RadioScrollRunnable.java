/*
 * Scrolls the given view vertically to the saved trackInfoScrollY, keeping x at 0. The callbacks
 * set that value to 0, so new content opens at the top.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class RadioScrollRunnable implements Runnable {
	final Radio56346 radio;
	final ScrollView scrollView;

	RadioScrollRunnable(final Radio56346 radio, final ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
	}
}
