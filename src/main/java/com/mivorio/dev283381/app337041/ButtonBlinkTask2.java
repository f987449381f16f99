/*
 * Flips the current-time view between visible and invisible on each run, using the activity's
 * hasFrosting flag as the blink phase.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class ButtonBlinkTask2 implements Runnable {
    final Radio56360 radio;

    ButtonBlinkTask2(final Radio56360 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // A null view skips the run entirely, so the phase is not toggled and resumes unchanged
        // later.
        if (radio.timeCurrentView != null) {
            if (radio.hasFrosting) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.hasFrosting = !radio.hasFrosting;
        }
    }
}
