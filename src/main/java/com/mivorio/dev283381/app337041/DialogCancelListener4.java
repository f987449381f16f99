/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
  @Override
  public void onCancel(final DialogInterface dialog) {
    radio.showingTrackInfo = false;
  }

  DialogCancelListener4(final Radio56365 radio){this.radio = radio;}
  final Radio56365 radio;
}
