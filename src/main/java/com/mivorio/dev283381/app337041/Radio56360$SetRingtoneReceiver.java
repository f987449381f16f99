/*
 * Receives the ringtone service's success and error broadcasts for the activity passed to the
 * constructor; both action checks have empty bodies, so neither broadcast changes any state.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56360$SetRingtoneReceiver extends BroadcastReceiver {
  final Radio56360 activity;

  public Radio56360$SetRingtoneReceiver(Radio56360 self) {
    activity = self;
  }

  public void onReceive(Context context, Intent intent) {
    String
    action = intent.getAction();

    if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {
    }
  }
}
