/*
 * Clears Radio56356's showingTrackInfo flag when any dialog button is clicked.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {
	
	ClearFlagClickListener(Radio56356 radio) {
    this.radio = radio;
  }
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		    radio.showingTrackInfo = false;
		  }
	
	private final Radio56356 radio;	
  
}
