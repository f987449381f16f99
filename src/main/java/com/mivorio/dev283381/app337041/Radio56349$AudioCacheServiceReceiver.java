/*
 * Broadcast receiver that holds a reference to the radio screen; its onReceive takes no action on
 * any broadcast.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56349$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56349 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
