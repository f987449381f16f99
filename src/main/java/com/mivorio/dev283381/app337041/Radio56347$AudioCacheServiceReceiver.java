/*
 * Broadcast receiver that holds the owning Radio56347 activity in owner and reads that field when
 * a broadcast arrives.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56347$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56347 owner;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56347 localActivity = owner;
	}

}
