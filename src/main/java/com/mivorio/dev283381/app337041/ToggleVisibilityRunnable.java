/*
 * Makes Radio56356's time view alternate between visible and invisible on each call by reading and
 * then inverting radio.flagUnused.
 */
package com.mivorio.dev283381.app337041;

	final class ToggleVisibilityRunnable implements Runnable {
		
		ToggleVisibilityRunnable(Radio56356 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void run() {
	    if (radio.timeView != null)
	    {
	      // true shows the view (VISIBLE, 0) and false hides it while keeping its space
	      // (INVISIBLE, 4).
	      if (radio.flagUnused)
	        radio.timeView.setVisibility(0);
	      else
	        radio.timeView.setVisibility(4);
	      radio.flagUnused = !radio.flagUnused;
	    }
	  }
	  
	  private final Radio56356 radio;
}
