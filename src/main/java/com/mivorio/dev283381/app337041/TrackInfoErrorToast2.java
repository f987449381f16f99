/*
 * Removes dialog 3, then shows a long toast with the unable-to-get-track-info message; no
 * track-info field changes.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
    final Radio56359 radio;

    TrackInfoErrorToast2(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
