/*
 * When the loading dialog is cancelled, it interrupts the running info task, forgets the task and
 * its item, and removes dialog 3. With no task, it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Radio56352 radio;

    CancelLoadListener(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
