package com.mivorio.dev283381.app337041;

import android.widget.Toast;

/**
 * Tells that Radio56355 has no track to describe, after closing dialog 3.
 */
final class PostEmptyTask implements Runnable {
    final Radio56355 radio;

    PostEmptyTask(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
