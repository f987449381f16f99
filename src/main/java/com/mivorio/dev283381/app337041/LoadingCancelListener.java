/*
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back button, so the
 * track info counts as closed.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final Radio56360 activity;

    LoadingCancelListener(final Radio56360 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
