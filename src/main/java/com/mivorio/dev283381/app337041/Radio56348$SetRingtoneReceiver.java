/*
 * The activity registers this receiver in onStart for the ringtone service's set and error
 * broadcasts. It reads the action of each broadcast but makes no change for either one.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56348$SetRingtoneReceiver extends BroadcastReceiver {
  final Radio56348 activity;

  public Radio56348$SetRingtoneReceiver(Radio56348 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR".equals(action)) {

    }
  }
}
