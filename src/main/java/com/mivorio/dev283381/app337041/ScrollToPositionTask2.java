/*
 * Scrolls the given scroll view to the activity's saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
  @Override
  public void run() {
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }

  ScrollToPositionTask2(final Radio56365 radio, final ScrollView scrollView){
    this.radio = radio;this.scrollView = scrollView;
  }

  final ScrollView scrollView;
  final Radio56365 radio;
}
