/*
 * A broadcast receiver whose onReceive does nothing, so every broadcast delivered to it is
 * accepted and ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56361$AudioCacheServiceReceiver extends BroadcastReceiver {

  Radio56361 activity;

  public Radio56361$AudioCacheServiceReceiver() {
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Cache broadcasts need no handling here
  }
}
