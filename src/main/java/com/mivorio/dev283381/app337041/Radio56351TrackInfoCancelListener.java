package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56351's showingTrackInfo when the dialog is cancelled instead of confirmed.
 */
final class Radio56351TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Radio56351 radio;

    Radio56351TrackInfoCancelListener(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
