/*
 * Handles an incoming broadcast only by calling a static check that always returns false, and does
 * nothing with the result.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56360$AudioCacheServiceReceiver extends BroadcastReceiver {
  Radio56360 activity;

  public void onReceive(Context context, Intent intent) {
    Radio56360.isShowNavigationHelpPodcast();
  }
}
