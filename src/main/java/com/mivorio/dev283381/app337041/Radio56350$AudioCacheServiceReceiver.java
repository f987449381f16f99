package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a radio field but takes no action on any cache broadcast.
 */
public class Radio56350$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56350 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are not acted on by this screen.
    }
}
