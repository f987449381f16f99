/*
 * When the loading dialog is cancelled, it interrupts the pending task, forgets the task and its
 * item, and removes dialog 3. With no pending task, it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class CancelLoadListener2 implements DialogInterface.OnCancelListener {
    final Radio56353 radio;

    CancelLoadListener2(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (radio.pendingTask != null) {
            radio.pendingTask.cancel(true);
            radio.pendingTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
