/*
 * Blinks the time view: each run shows it if togglesSetup is true and hides it if not, then flips
 * the flag; with no time view nothing changes.
 */
package com.mivorio.dev283381.app337041;

import android.view.View;

final class ControlsVisibilityBlinker implements Runnable {
  @Override
  public void run() {
    if (radio.timeView != null) {
      if (radio.togglesSetup) {
        radio.timeView.setVisibility(View.VISIBLE);
      } else {
        radio.timeView.setVisibility(View.INVISIBLE);
      }

      radio.togglesSetup = !radio.togglesSetup;
    }
  }

  ControlsVisibilityBlinker(final Radio56365 radio){this.radio = radio;}

  final Radio56365 radio;
}
