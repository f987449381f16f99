/*
 * Scrolls the ScrollView to trackInfoScrollY with x fixed at 0; the offset is read when run, not
 * when constructed.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class Radio56357ScrollRunnable implements Runnable {

	Radio56357ScrollRunnable(Radio56357 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	final Radio56357 radio;

	final ScrollView scrollView;

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
	}
}
