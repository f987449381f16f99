/*
 * Receives broadcasts and takes no action on any of them, since onReceive has an empty body.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56348$AudioCacheServiceReceiver extends BroadcastReceiver {
  Radio56348 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
