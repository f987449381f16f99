/*
 * When the dialog it is attached to is cancelled, this sets showingTrackInfo on the Radio56349
 * screen to false.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class RadioLoadCancelListener implements DialogInterface.OnCancelListener {

    final Radio56349 radio;

    RadioLoadCancelListener(Radio56349 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
