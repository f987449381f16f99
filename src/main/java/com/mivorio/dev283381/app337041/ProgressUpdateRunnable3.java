/*
 * Copies the audio service's position to Radio56356's seek bar and time text. While playback
 * continues, it schedules radio.timeUpdater to run again after 1000 ms. When the seek bar is
 * absent, only the time label is updated and the repost goes through timeView.
 */
package com.mivorio.dev283381.app337041;

	final class ProgressUpdateRunnable3 implements Runnable {
		
	  ProgressUpdateRunnable3(Radio56356 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void run() {
	    if (radio.audioService != null)
	      if (radio.seekBar != null)
	      {
	        int position = radio.audioService.getPosition();
	        // -1 is shown as 0:00 in the label and still passed to the seek bar.
	        if (position != -1)
	        {
	          radio.seekBar.setProgress(position);
	          radio.setTimeText(TimeFormatter.format(position));
	        } else
	        {
	          radio.seekBar.setProgress(position);
	          radio.setTimeText("0:00");
	        }
	        // The loop stops by itself when isPlaying is false, because nothing is reposted.
	        if (radio.audioService.isPlaying())
	          radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
	      } else
	      {
	        int position = radio.audioService.getPosition();
	        if (position != -1)
	          radio.setTimeText(TimeFormatter.format(position));
	        else
	          radio.setTimeText("0:00");
	        // Here the time view is used to post, since there is no seek bar.
	        if (radio.audioService.isPlaying())
	          radio.timeView.postDelayed(radio.timeUpdater, 1000L);
	      }
	  }
	  
	  private final Radio56356 radio;
}
