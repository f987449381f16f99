/*
 * A broadcast receiver tied to a Radio56357 whose onReceive ignores every intent and changes
 * nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56357$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56357 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
