package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; this screen takes no action on them.
 */
public class Radio56344$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio56344 radio;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no handling in this screen.
    }
}
