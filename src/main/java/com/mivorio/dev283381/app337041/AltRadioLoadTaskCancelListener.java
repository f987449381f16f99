/*
 * On cancel of its dialog, cancels the running media task with interruption, drops the task and
 * the pending track-info item, and removes the dialog with id 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class AltRadioLoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Radio56350 radio;

    AltRadioLoadTaskCancelListener(Radio56350 aRadio56350) {
        radio = aRadio56350;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task set, nothing happens, so a repeated cancel changes nothing.
        if(radio.mediaTask != null) {
            radio.mediaTask.cancel(true);
            radio.mediaTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
