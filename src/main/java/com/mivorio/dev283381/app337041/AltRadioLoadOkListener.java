/*
 * When any button of the dialog it is attached to is clicked, this sets the radio screen's
 * showingTrackInfo flag to false; the which argument is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class AltRadioLoadOkListener implements DialogInterface.OnClickListener {

    final Radio56350 radio;

    AltRadioLoadOkListener(Radio56350 aRadio56350) {
        radio = aRadio56350;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
