package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56355's showingTrackInfo when the track info dialog is cancelled.
 */
final class TrackInfoDismissListener implements DialogInterface.OnCancelListener {
    final Radio56355 radio;

    TrackInfoDismissListener(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
