/*
 * Receiver for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered by the activity
 * in onStart and unregistered in onStop. onReceive only sets local flags from the action name and
 * takes no other action.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56363$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56363 activity;

	public Radio56363$SetRingtoneReceiver(Radio56363 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean succeeded = false, failed = false;
		
		if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action))
			succeeded = true;
		else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action))
			failed = true;
	}
}
