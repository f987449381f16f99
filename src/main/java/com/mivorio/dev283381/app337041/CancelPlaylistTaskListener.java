/*
 * When a Radio56356 dialog is cancelled, stops its pending info task, clears the related
 * references and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

	final class CancelPlaylistTaskListener implements DialogInterface.OnCancelListener {
		
		CancelPlaylistTaskListener(Radio56356 radio) {
	    this.radio = radio;
	  }
	  
	  @Override
	  public final void onCancel(DialogInterface dialoginterface) {
	    // With no task running, the cancel does nothing, and dialog 3 is not removed.
	    if (radio.infoTask != null)
	    {
	      // cancel(true) allows the running task thread to be interrupted.
	      radio.infoTask.cancel(true);
	      radio.infoTask = null;
	      radio.trackInfoItem = null;
	      radio.removeDialog(3);
	    }
	  }
	  
	  private final Radio56356 radio;
}
