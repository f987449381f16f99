/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class AltDialogCancelListener implements DialogInterface.OnCancelListener {
  @Override
  public void onCancel(final DialogInterface dialog) {
    radio.showingTrackInfo = false;
  }

  AltDialogCancelListener(final Radio56366 radio){this.radio = radio;}
  final Radio56366 radio;
}
