/*
 * On cancel, stops any pending task with interruption allowed, clears the track-info item and the
 * task, and removes dialog 3; with no pending task it does nothing.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener {
  @Override
  public void onCancel(final DialogInterface dialog) {
    if (radio.pendingTask != null) {
      radio.pendingTask.cancel(true);
      radio.trackInfoItem = null;
      radio.pendingTask = null;
      radio.removeDialog(3);
    }
  }

  DialogCancelTaskListener(final Radio56365 radio){
    this.radio = radio;}

  final Radio56365 radio;
}
