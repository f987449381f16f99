package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Button path for the same rule. Any click clears showingTrackInfo, whatever the value of which.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    final Radio56352 radio;

    DismissClickListener(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
