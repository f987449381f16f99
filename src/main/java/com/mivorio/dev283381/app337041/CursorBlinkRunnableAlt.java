/*
 * Each run shows the current time view when pendingExpand is set and hides it otherwise, then
 * flips the flag so the next run does the opposite; nothing happens while the view is null.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class CursorBlinkRunnableAlt implements Runnable {
    final Radio56362 activity;

    CursorBlinkRunnableAlt(final Radio56362 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.pendingExpand) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.pendingExpand = !activity.pendingExpand;
        }
    }
}
