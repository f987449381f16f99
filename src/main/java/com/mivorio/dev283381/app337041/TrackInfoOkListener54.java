package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56354's showingTrackInfo when the track info dialog's button is pressed.
 */
final class TrackInfoOkListener54 implements DialogInterface.OnClickListener {
    final Radio56354 radio;

    TrackInfoOkListener54(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
