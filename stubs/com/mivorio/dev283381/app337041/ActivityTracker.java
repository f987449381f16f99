/*
 * Each call writes one debug log line under the tag ActivityTracker, for example "resume
 * Radio56344".
 */
package com.mivorio.dev283381.app337041;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service the screens report their lifecycle to; that service isn't
 * part of this program. It only logs what it is told.
 */
public final class ActivityTracker {
    private static final String TAG = "ActivityTracker";

    private ActivityTracker() {
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "create " + activity.getClass().getSimpleName());
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "destroy " + activity.getClass().getSimpleName());
    }

    public static void onBackPressed(Activity activity) {
        Log.d(TAG, "back " + activity.getClass().getSimpleName());
    }

    public static void pauseSession() {
        Log.d(TAG, "session paused");
    }

    public static void restartSession() {
        Log.d(TAG, "session restarted");
    }

    public static void stopSession() {
        Log.d(TAG, "session stopped");
    }
}
