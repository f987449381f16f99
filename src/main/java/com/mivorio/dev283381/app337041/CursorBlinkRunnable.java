/*
 * Each run shows the current time view when pendingFlag is set and hides it otherwise, then flips
 * the flag so the next run does the opposite; nothing happens while the view is null.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class CursorBlinkRunnable implements Runnable {
    final Radio56361 activity;

    CursorBlinkRunnable(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.pendingFlag) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.pendingFlag = !activity.pendingFlag;
        }
    }
}
