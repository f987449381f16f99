package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, so the flag stays false while nothing is
 * shown.
 */
final class CancelPlaybackListener implements DialogInterface.OnCancelListener {
    final Radio56352 radio;

    CancelPlaybackListener(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
