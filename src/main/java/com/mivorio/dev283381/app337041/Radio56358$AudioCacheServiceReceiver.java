/*
 * Broadcast receiver that holds a radio activity reference; onReceive only copies that field into
 * a local and changes nothing else.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56358$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56358 radioActivity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56358 radioActivity = this.radioActivity;

	}
}
