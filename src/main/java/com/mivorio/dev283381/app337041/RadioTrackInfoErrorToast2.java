/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * Radio56349 screen as context.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class RadioTrackInfoErrorToast2 implements Runnable {

    final Radio56349 radio;

    RadioTrackInfoErrorToast2(Radio56349 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
