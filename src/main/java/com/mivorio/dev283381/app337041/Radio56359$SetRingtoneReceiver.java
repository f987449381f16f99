/*
 * Receives the ringtone service's success and error broadcasts for Radio56359; both actions are
 * matched but neither has any effect, so setting a sound gives no feedback on this screen.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56359$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio56359 activity;

    public  Radio56359$SetRingtoneReceiver(final Radio56359 activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {

			// Do nothing.

        } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {

			// Do nothing.

        }

    }

}
