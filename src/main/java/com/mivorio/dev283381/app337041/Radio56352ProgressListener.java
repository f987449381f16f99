package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Each run flips Radio56352's elapsedView between visible and invisible. Posting it repeatedly
 * makes the time blink.
 */
final class Radio56352ProgressListener implements Runnable {
    final Radio56352 radio;
    /** Whether the next run shows the view. */
    boolean show;

    Radio56352ProgressListener(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is not flipped either, so the blink phase is kept.
        if (radio.elapsedView != null) {
            radio.elapsedView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            show = !show;
        }
    }
}
