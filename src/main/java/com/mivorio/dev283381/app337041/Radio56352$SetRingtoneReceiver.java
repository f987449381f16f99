/*
 * Receives the ringtone service's result broadcasts for Radio56352: the constructor stores the
 * activity, and onReceive reads the action but changes no state for either the success or the
 * error action.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56352$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio56352 activity;

	public Radio56352$SetRingtoneReceiver(Radio56352 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Both outcomes are currently ignored.
		if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action))
			"com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
	}
}
