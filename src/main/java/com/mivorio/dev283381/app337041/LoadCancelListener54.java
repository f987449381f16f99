package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Cancelling Radio56354's "getting track info" dialog cancels the lookup.
 */
final class LoadCancelListener54 implements DialogInterface.OnCancelListener {
    final Radio56354 radio;

    LoadCancelListener54(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no lookup running, nothing happens here, and dialog 3 is not removed.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.infoItem = null;
            radio.removeDialog(3);
        }
    }
}
