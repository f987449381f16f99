/*
 * Receives the set-ringtone service's result broadcasts for the radio activity. It recognizes both
 * the RINGTONE_SET and ERROR actions and changes no state for either; the activity registers it in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56358$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio56358 radioActivity;
	
	public Radio56358$SetRingtoneReceiver(Radio56358 radioActivity) {
		super();
		this.radioActivity = radioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing is done on success.
        } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
            // Nothing is done on error.
        }
	}
}
