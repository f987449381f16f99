/*
 * A click on any button of the attached dialog clears the activity's showingTrackInfo flag,
 * marking the track info as closed.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio56359 radio;

    DialogClickListener(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
