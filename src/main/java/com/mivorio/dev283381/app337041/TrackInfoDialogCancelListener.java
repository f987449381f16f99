/*
 * When the dialog is cancelled during a pending fetch, cancels that task with interruption, drops
 * it and its item, and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio56359 radio;

    TrackInfoDialogCancelListener(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // With no pending task, cancelling changes nothing.
        if (radio.fetchTask != null) {
            radio.fetchTask.cancel(true);
            radio.fetchTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
