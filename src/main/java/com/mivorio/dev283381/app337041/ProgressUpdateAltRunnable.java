/*
 * Shows the audio service's playback position on Radio56357's seek bar and time label. It reposts
 * radio.timeUpdateRunnable one second later for as long as playback continues. If the seek bar is
 * present, both the bar and the label are updated; otherwise only the label is.
 */
package com.mivorio.dev283381.app337041;

	final class ProgressUpdateAltRunnable implements Runnable {
		
	  ProgressUpdateAltRunnable(Radio56357 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void run() {
	    if (radio.audioService != null)
	      if (radio.seekBar != null)
	      {
	        // A position of -1 is treated as no position.
	        int position = radio.audioService.getPosition();
	        if (position != -1)
	        {
	          radio.seekBar.setProgress(position);
	          radio.setTimeText(TimeFormatter.format(position));
	        } else
	        {
	          // The -1 is still passed to the seek bar, while the label shows 0:00.
	          radio.seekBar.setProgress(position);
	          radio.setTimeText("0:00");
	        }
	        // Reposting only while playing ends the one-second loop once playback stops or pauses.
	        if (radio.audioService.isPlaying())
	          radio.seekBar.postDelayed(radio.timeUpdateRunnable, 1000L);
	      } else
	      {
	        int position = radio.audioService.getPosition();
	        if (position != -1)
	          radio.setTimeText(TimeFormatter.format(position));
	        else
	          radio.setTimeText("0:00");
	        if (radio.audioService.isPlaying())
	          radio.timeCurrentView.postDelayed(radio.timeUpdateRunnable, 1000L);
	      }
	  }
	  
	  private final Radio56357 radio;
	}
