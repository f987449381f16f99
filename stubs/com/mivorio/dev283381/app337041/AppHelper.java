package com.mivorio.dev283381.app337041;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ads service a screen starts in onCreate; that service isn't part of this
 * program. It shows no ads and only logs the start.
 */
public final class AppHelper {
    private AppHelper() {
    }

    public static void init(Activity activity) {
        Log.d("AppHelper", "ads not started for " + activity.getClass().getSimpleName());
    }
}
