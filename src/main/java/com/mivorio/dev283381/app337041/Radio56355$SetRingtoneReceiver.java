/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the radio activity, which
 * registers it in onStart; onReceive compares the action names but changes nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56355$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * The activity that created this receiver; onReceive does not read it.
	 */
	final Radio56355 owner;

	public Radio56355$SetRingtoneReceiver(Radio56355 owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
		}
	}

}
