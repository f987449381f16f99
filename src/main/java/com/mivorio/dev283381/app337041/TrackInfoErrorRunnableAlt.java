/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; every
 * track-info field is left unchanged.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable {
    final Radio56361 activity;

    TrackInfoErrorRunnableAlt(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
