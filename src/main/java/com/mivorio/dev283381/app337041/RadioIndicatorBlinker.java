package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Flips the time text visibility on each run. blinkOn toggles only while the text view exists.
 */
final class RadioIndicatorBlinker implements Runnable {

    final Radio56350 radio;

    RadioIndicatorBlinker(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if(radio.timeText != null) {
            if(radio.blinkOn) {
                radio.timeText.setVisibility(View.VISIBLE);
            } else {
                radio.timeText.setVisibility(View.INVISIBLE);
            }
            radio.blinkOn = radio.blinkOn ? false : true;
        }
    }
}
