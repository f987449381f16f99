/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message when a
 * track-info lookup fails.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

final class TrackInfoErrorToast3 implements Runnable {
  @Override
  public void run() {
    radio.removeDialog(3);

    Toast.makeText(
      radio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }

  TrackInfoErrorToast3(final Radio56365 radio){this.radio = radio;}
  final Radio56365 radio;
}
