/*
 * Scrolls the given ScrollView vertically to the radio screen's saved trackInfoScrollY offset,
 * with the horizontal position always 0.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class AltRadioScrollRunnable implements Runnable {

    final Radio56350 radio;
    final ScrollView view;
    
    AltRadioScrollRunnable(Radio56350 radio, ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
