/*
 * Broadcast receiver holding a package-visible reference to the Radio56345 activity, which
 * onReceive reads without changing any state.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56345$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Radio56345 activity;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Radio56345 current = this.activity;
  }
}
