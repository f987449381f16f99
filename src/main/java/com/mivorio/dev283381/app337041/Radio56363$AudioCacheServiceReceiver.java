/*
 * Reacts to any broadcast it receives by calling Radio56363.usesAudioCache and discarding the
 * returned value.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56363$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56363 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56363.usesAudioCache();
	}
}
