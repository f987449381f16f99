/*
 * Scrolls the given ScrollView vertically to the Radio56349 screen's saved trackInfoScrollY, with
 * x always 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class RadioScrollRunnable2 implements Runnable {

    final Radio56349 radio;
    final ScrollView view;

    RadioScrollRunnable2(Radio56349 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
