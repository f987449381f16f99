/*
 * Each run flips the radio's current-time view between shown and hidden, so posting it repeatedly
 * makes the time blink.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio56353 radio;

    BlinkRunnable(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.restoring) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The phase flips only when the view exists, so a null view leaves the next run's
            // choice unchanged.
            radio.restoring = !radio.restoring;
        }
    }
}
