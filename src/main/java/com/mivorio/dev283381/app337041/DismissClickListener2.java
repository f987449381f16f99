package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Any button click clears showingTrackInfo, whatever the value of which.
 */
final class DismissClickListener2 implements DialogInterface.OnClickListener {
    final Radio56353 radio;

    DismissClickListener2(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
