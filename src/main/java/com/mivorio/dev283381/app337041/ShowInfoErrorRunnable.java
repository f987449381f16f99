/*
 * Removes Radio56356's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev283381.app337041;

import android.widget.Toast;

	final class ShowInfoErrorRunnable implements Runnable {
		
	  ShowInfoErrorRunnable(Radio56356 radio) {
		    this.radio = radio;
		  }

	  @Override
	  public final void run() {
	    radio.removeDialog(3);
	    // 1 is Toast.LENGTH_LONG.
	    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	  }
	  
	  private final Radio56356 radio;
}
