package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class LoadingCancelActionAlt implements DialogInterface.OnCancelListener {
    final Radio56361 activity;

    LoadingCancelActionAlt(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Does nothing when there is no currentTask; otherwise cancels it, clears both track-info
        // states, then closes dialog 3.
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.currentTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
