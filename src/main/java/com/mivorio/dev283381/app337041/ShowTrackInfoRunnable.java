/*
 * Shows Radio56356's info dialog using only the item's own title and description, after clearing
 * the pending dialog and task.
 */
package com.mivorio.dev283381.app337041;

	final class ShowTrackInfoRunnable implements Runnable {
		
		ShowTrackInfoRunnable(Radio56356 radio, AudioItem audioitem) {
	    this.radio = radio;
	    item = audioitem;
	  }

	  @Override
	  public final void run() {
	    // Dialog 3 and the pending item and task references are cleared before the new fields are
	    // written.
	    radio.removeDialog(3);
	    radio.trackInfoItem = null;
	    radio.infoTask = null;
	    radio.trackInfoTitle = item.getTitle();
	    // Artist, album, year and stream statistics are all blanked, so values from an earlier
	    // lookup don't carry over.
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.getDescription();
	    radio.trackInfoScrollY = 0;
	    // The flag is set before showDialog(2), so it is already true when the dialog appears.
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	  }
	  
	  private final Radio56356 radio;
	  private final AudioItem item;
}
