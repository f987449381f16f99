/*
 * Receives the ringtone service's success and error broadcasts for Radio56361. It matches both
 * actions but takes no action on either, so the result is not shown to the user.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56361$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio56361 activity;
	public Radio56361$SetRingtoneReceiver( Radio56361 activity )
	{
		super(); 
		this.activity = activity;
	}

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {}
  }
}
