package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Each run flips Radio56355's time view between visible and invisible, so posting it repeatedly
 * makes the time blink.
 */
final class PositionTimerCallback implements Runnable {
    final Radio56355 radio;

    PositionTimerCallback(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is not flipped either, so the blink phase is kept.
        if (radio.timeCurrentView != null) {
            radio.timeCurrentView.setVisibility(radio.pendingAutoplay ? View.VISIBLE : View.INVISIBLE);
            radio.pendingAutoplay = !radio.pendingAutoplay;
        }
    }
}
