/*
 * Scrolls the given ScrollView back to Radio56356's saved track-info offset.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

	final class ScrollToOffsetBottomRunnable implements Runnable {
		
	  ScrollToOffsetBottomRunnable(Radio56356 radio, ScrollView scrollView) {
	    this.radio = radio;
	    this.scrollView = scrollView;
	  }

	  @Override
	  public final void run() {
	    // The offset is read when run is called, not when the runnable is built, so the latest
	    // saved value is used; x stays 0.
	    scrollView.scrollTo(0, radio.trackInfoScrollY);
	  }
	  
	  private final Radio56356 radio;
	  private final ScrollView scrollView;
	}
