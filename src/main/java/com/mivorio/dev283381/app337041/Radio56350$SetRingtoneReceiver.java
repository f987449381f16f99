/*
 * Receives the ringtone service's success and error broadcasts and handles both without changing
 * the screen. The activity registers it in onStart and unregisters it in onStop, and it keeps the
 * activity passed to its constructor.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56350$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio56350 radio;

    public Radio56350$SetRingtoneReceiver(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Both results are received without any change to the screen.
        if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}
