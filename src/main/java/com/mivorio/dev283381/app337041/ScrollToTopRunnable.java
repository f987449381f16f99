package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

/**
 * Restores Radio56351's saved vertical offset of the track info; horizontal scroll is reset to 0.
 */
final class ScrollToTopRunnable implements Runnable {

    final Radio56351 radio;
    final ScrollView view;

    ScrollToTopRunnable(Radio56351 radio, ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
