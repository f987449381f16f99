/*
 * On cancel with a load task present, cancels it with interruption allowed, clears the task and
 * trackInfoItem, and removes dialog 3; without a task, nothing happens.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class LoadingCancelAction implements DialogInterface.OnCancelListener {
    final Radio56360 activity;

    LoadingCancelAction(final Radio56360 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
