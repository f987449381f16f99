/*
 * Broadcast receiver for SetRingtoneService's RINGTONE_SET and ERROR actions. It keeps the
 * Radio56347 activity as owner, is registered in the activity's onStart and unregistered in
 * onStop, and picks a branch from the intent action.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56347$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio56347 owner;
	
	public Radio56347$SetRingtoneReceiver(Radio56347 activity) {
		super();
		this.owner = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
