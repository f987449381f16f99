package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Clears Radio56351's showingTrackInfo on any button press; the button index is ignored.
 */
final class Radio56351TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Radio56351 radio;

    Radio56351TrackInfoOkListener(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
