/*
 * Clears showingTrackInfo when a dialog button is clicked; the which argument is ignored, so every
 * button has this effect.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class LoadingOkListenerAlt implements DialogInterface.OnClickListener {
    final Radio56361 activity;

    LoadingOkListenerAlt(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
    }
}
