/*
 * Clears Radio56356's showingTrackInfo flag when a dialog is cancelled, matching the click path.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

	final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
		
		DismissFlagCancelListener(Radio56356 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void onCancel(DialogInterface dialoginterface) {
	    radio.showingTrackInfo = false;
	  }
	  
	  private final Radio56356 radio;
}
