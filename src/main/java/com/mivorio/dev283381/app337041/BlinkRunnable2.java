/*
 * Each run flips timeCurrentView between visible and invisible, using radio.listening as the flip
 * phase; nothing happens while the view is null.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
	final Radio56364 radio;
	
	BlinkRunnable2(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.listening) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			radio.listening = !radio.listening;
		}
	}
}
