/*
 * Restores the radio's saved track-info vertical scroll on the given view, with the horizontal
 * offset fixed at zero.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Radio56353 radio;
    final ScrollView view;

    ScrollToPositionRunnable2(Radio56353 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
