/*
 * Broadcast receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts; Radio56345
 * registers it in onStart and removes it in onStop, and onReceive only compares the action names.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56345$SetRingtoneReceiver extends BroadcastReceiver
{
  final Radio56345 activity;
  
  public Radio56345$SetRingtoneReceiver(Radio56345 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action);
    }
  }
}
