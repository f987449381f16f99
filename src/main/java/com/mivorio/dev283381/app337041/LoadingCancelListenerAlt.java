/*
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back button, so the
 * track info counts as closed.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class LoadingCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Radio56361 activity;

    LoadingCancelListenerAlt(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
