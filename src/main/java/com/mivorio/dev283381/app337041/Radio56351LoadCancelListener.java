/*
 * Cancelling the progress dialog cancels Radio56351's pending lookup, forgets the item being
 * looked up and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

/**
 * Cancels Radio56351's track info lookup when its progress dialog is cancelled.
 */
final class Radio56351LoadCancelListener implements DialogInterface.OnCancelListener {

    final Radio56351 radio;

    Radio56351LoadCancelListener(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no lookup pending, cancelling does nothing, so a second cancel has no effect.
        if(radio.pendingTask != null) {
            radio.pendingTask.cancel(true);
            radio.pendingTask = null;
            radio.trackInfoItem = null;
            // removeDialog discards the managed dialog, so the next showDialog(3) builds it again.
            radio.removeDialog(3);
        }
    }
}
