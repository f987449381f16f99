package com.mivorio.dev283381.app337041;

import android.widget.Toast;

/**
 * Shows Radio56354's lookup-failure message and closes dialog 3. Dialog 2 stays closed.
 */
final class NoItemRunnable implements Runnable {
    final Radio56354 radio;

    NoItemRunnable(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
