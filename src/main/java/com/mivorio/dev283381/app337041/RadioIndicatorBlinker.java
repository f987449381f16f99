package com.mivorio.dev283381.app337041;

import android.view.View;

/**
 * Flips the time text visibility on each run. pendingLoad toggles only while the text view exists.
 */
final class RadioIndicatorBlinker implements Runnable {

    final Radio56350 radio;

    RadioIndicatorBlinker(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if(radio.currentTimeView != null) {
            if(radio.pendingLoad) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.pendingLoad = radio.pendingLoad ? false : true;
        }
    }
}
