package com.mivorio.dev283381.app337041;

import android.widget.Toast;

/**
 * Removes Radio56351's dialog 3, then shows a long toast saying the track info could not be
 * fetched.
 */
final class TrackInfoNoItemRunnable implements Runnable {

    final Radio56351 radio;

    TrackInfoNoItemRunnable(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
