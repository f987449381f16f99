package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver used to receive notifications broadcast from the audio cache service.
 */
public class Radio56365$AudioCacheServiceReceiver extends BroadcastReceiver {
    /** Reference to the parent activity. */
    Radio56365 owner;

    /**
     * Every broadcast is handled the same way, whatever its action or extras.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Radio56365.cacheEnabled();
    }
}
