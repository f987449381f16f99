package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56355's showingTrackInfo when the track info dialog's button is pressed.
 */
final class TrackInfoCancelListener55 implements DialogInterface.OnClickListener {
    final Radio56355 radio;

    TrackInfoCancelListener55(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
