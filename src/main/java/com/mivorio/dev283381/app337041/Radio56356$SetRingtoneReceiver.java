/*
 * Receives the broadcasts that SetRingtoneService sends to the Radio56356 activity, keeping that
 * activity for as long as the receiver lives.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive only reads the action.
 */
public class Radio56356$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor and never reassigned.
	 */
	final Radio56356 radio;

	public Radio56356$SetRingtoneReceiver(Radio56356 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action may be null; the comparisons call equals on the string constants, so null
		// does not throw.
		String action = intent.getAction();

		if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
		}

	}

}
