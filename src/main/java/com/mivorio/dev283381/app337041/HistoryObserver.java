package com.mivorio.dev283381.app337041;

import android.content.Intent;

/**
 * Told of the share target chosen through a ShareActionProvider.
 */
interface HistoryObserver {
    /**
     * @return true if the share was handled here, so the chosen activity is not started
     */
    boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
}
