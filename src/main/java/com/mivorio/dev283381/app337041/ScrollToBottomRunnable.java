package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's vertical scroll to Radio56354's trackInfoScrollY.
 */
final class ScrollToBottomRunnable implements Runnable {
    final Radio56354 radio;
    final ScrollView view;

    ScrollToBottomRunnable(Radio56354 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
