/*
 * Restores a ScrollView to Radio56355's saved vertical track-info offset.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

	final class ScrollToOffsetRunnable2 implements Runnable {
		
	  ScrollToOffsetRunnable2(Radio56355 radio, ScrollView scrollView) {
	    this.radio = radio;
	    this.scrollView = scrollView;
	  }

	  @Override
	  public final void run() {
	    // trackInfoScrollY is read at run time, and the horizontal position is always 0.
	    scrollView.scrollTo(0, radio.trackInfoScrollY);
	  }
	  
	  private final Radio56355 radio;
	  private final ScrollView scrollView;
	}
