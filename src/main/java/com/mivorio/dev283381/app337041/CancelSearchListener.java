/*
 * When a Radio56355 dialog is cancelled, cancels its running track-info task, drops the task and
 * item references and removes dialog 3.
 */
package com.mivorio.dev283381.app337041;

import android.content.DialogInterface;

	final class CancelSearchListener implements DialogInterface.OnCancelListener {

	  CancelSearchListener(Radio56355 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void onCancel(DialogInterface dialogInterface) {
	    // Everything is skipped when no task is pending, so a second cancel is harmless.
	    if (this.radio.trackInfoTask != null) {
	      this.radio.trackInfoTask.cancel(true);
	      this.radio.trackInfoTask = null;
	      this.radio.trackInfoItem = null;
	      this.radio.removeDialog(3);
	    }
	  }
	  
	  private final Radio56355 radio;
}
