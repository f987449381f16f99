/*
 * A receiver whose onReceive ignores every intent, so audio cache broadcasts change nothing on the
 * activity.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56359$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio56359 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Cache broadcasts are not acted on.

    }

}
