/*
 * When the dialog it is attached to is cancelled, for example by the back key, this sets the radio
 * screen's showingTrackInfo flag to false.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class AltRadioLoadCancelListener implements DialogInterface.OnCancelListener {

    final Radio56350 radio;

    AltRadioLoadCancelListener(Radio56350 aRadio56350) {
        radio = aRadio56350;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
