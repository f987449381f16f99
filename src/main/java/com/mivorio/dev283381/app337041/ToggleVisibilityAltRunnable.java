/*
 * Flips Radio56357's current-time view between visible and invisible each time it runs.
 */
package com.mivorio.dev283381.app337041;

	final class ToggleVisibilityAltRunnable implements Runnable {

	  ToggleVisibilityAltRunnable(Radio56357 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void run() {
	    if (radio.timeCurrentView != null)
	    {
	      // 0 and 4 are View.VISIBLE and View.INVISIBLE; the flag picks this run's state and is
	      // then inverted for the next run.
	      if (radio.finishedFlag)
	        radio.timeCurrentView.setVisibility(0);
	      else
	        radio.timeCurrentView.setVisibility(4);
	      // Not toggled when the view is null, so the phase is kept until a view exists.
	      radio.finishedFlag = !radio.finishedFlag;
	    }
	  }
	  
	  private final Radio56357 radio;
	}
