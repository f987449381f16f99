/*
 * Flips the current-time view between visible and invisible on each run, using the activity's
 * unusedFlag as the blink phase.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class ButtonBlinkTask implements Runnable {
    final Radio56359 radio;

    ButtonBlinkTask(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // With no view, nothing changes and the phase is kept for the next run.
        if (radio.timeCurrentView != null) {
            if (radio.unusedFlag) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.unusedFlag = !radio.unusedFlag;
        }
    }
}
