/*
 * On dialog cancel, clears the activity's showingTrackInfo flag so the track info is no longer
 * marked as shown.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio56359 radio;

    DialogCancelListener2(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
