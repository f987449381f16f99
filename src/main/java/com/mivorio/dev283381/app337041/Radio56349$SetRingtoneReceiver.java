/*
 * Receiver for the ringtone service's success and error broadcasts, built with the radio screen
 * and registered in onStart. Neither branch of onReceive takes any action yet.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56349$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56349 radio;
	
	public Radio56349$SetRingtoneReceiver(Radio56349 radio) {
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
