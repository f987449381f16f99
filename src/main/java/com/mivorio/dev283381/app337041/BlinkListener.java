package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Flips Radio56351's time text visibility on each run. The flag toggles only while the text view
 * exists.
 */
final class BlinkListener implements Runnable {

    final Radio56351 radio;
    /** Whether the next run shows the view. */
    boolean show;

    BlinkListener(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if(radio.timeCurrentView != null) {
            radio.timeCurrentView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            show = !show;
        }
    }
}
