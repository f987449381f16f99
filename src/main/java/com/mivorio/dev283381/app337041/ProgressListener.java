package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Each run flips Radio56354's currentTimeView between visible and invisible, so posting it
 * repeatedly makes the time blink.
 */
final class ProgressListener implements Runnable {
    final Radio56354 radio;

    ProgressListener(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is not flipped either, so the blink phase is kept.
        if (radio.currentTimeView != null) {
            radio.currentTimeView.setVisibility(radio.fromIntent ? View.VISIBLE : View.INVISIBLE);
            radio.fromIntent = !radio.fromIntent;
        }
    }
}
