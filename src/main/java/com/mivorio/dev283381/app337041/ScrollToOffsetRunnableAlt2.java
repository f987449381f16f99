/*
 * Scrolls the given view vertically to the activity's trackInfoScrollY with x kept at 0; the
 * offset is read each time the runnable runs, not when it is constructed.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToOffsetRunnableAlt2 implements Runnable {
    final ScrollView scrollView;
    final Radio56361 activity;

    ScrollToOffsetRunnableAlt2(final Radio56361 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
