/*
 * Listens for the ringtone service's success and error broadcasts on behalf of the radio screen
 * and takes no action on either; the screen registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56344$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio56344 radio;

    public Radio56344$SetRingtoneReceiver(Radio56344 radio)
	{
		this.radio = radio;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // No feedback is shown for either result.
        if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
