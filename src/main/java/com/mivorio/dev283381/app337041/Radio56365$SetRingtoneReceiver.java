package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the set ringtone service.
 */
public class Radio56365$SetRingtoneReceiver extends BroadcastReceiver {
    /** Reference to the parent activity. */
    final Radio56365 owner;

    /**
     * Constructs a broadcast receiver for the specified playlist activity.
     * 
     * @param activity the activity that owns this receiver.
     */
    public Radio56365$SetRingtoneReceiver(final Radio56365 activity) {
        // The owner stays referenced while registered, and the activity unregisters this receiver
        // in onStop.
        owner = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Only RINGTONE_SET and ERROR reach this receiver, matching the filter built in the
        // activity's onStart.
        if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
        }
    }
}
