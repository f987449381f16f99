/*
 * On cancel of its dialog, cancels the screen's current task with interruption, clears that task
 * and the pending track-info item, and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class RadioLoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Radio56349 radio;

    RadioLoadTaskCancelListener(Radio56349 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no current task, nothing happens, so a repeated cancel changes nothing.
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            radio.currentTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
