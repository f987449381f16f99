/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog is clicked; the button
 * index is ignored.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    radio.showingTrackInfo = false;
  }

  DialogOkListener(final Radio56365 radio){this.radio = radio;}

  final Radio56365 radio;
}
