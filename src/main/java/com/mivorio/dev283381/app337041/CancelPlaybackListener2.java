package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on cancel, so the flag matches a hidden dialog.
 */
final class CancelPlaybackListener2 implements DialogInterface.OnCancelListener {
    final Radio56353 radio;

    CancelPlaybackListener2(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
