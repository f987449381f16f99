package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56354's showingTrackInfo when the track info dialog is cancelled.
 */
final class TrackInfoCancelListener54 implements DialogInterface.OnCancelListener {
    final Radio56354 radio;

    TrackInfoCancelListener54(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
