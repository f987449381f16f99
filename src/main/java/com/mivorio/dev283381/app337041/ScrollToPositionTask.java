/*
 * Scrolls the given ScrollView vertically to the activity's saved trackInfoScrollY with x at 0;
 * the offset is read at run time, not construction.
 */
package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Radio56359 radio;
    final ScrollView scrollView;

    ScrollToPositionTask(final Radio56359 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
