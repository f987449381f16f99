/*
 * Receives audio cache broadcasts for the radio activity; onReceive only queries the fixed
 * auto-download switch, which returns false, and changes nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56355$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56355 owner;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56355.isAutoDownloadEnabled();
	}

}
