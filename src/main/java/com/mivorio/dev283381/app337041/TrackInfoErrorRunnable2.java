/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Radio56353 radio;

    TrackInfoErrorRunnable2(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
