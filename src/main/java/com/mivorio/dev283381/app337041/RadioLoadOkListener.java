/*
 * When any button of its dialog is clicked, this sets showingTrackInfo on the Radio56349 screen to
 * false, whichever button it is.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class RadioLoadOkListener implements DialogInterface.OnClickListener {

    final Radio56349 radio;

    RadioLoadOkListener(Radio56349 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
