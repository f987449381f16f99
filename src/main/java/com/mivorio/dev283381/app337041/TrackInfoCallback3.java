package com.mivorio.dev283381.app337041;

	/**
	 * Fills the track-info fields from tag data for one item and shows the info dialog.
	 */
	final class TrackInfoCallback3 implements TrackInfoListener {
		
		TrackInfoCallback3(Radio56356 radio, AudioItem audioitem) {
	    this.radio = radio;
	    item = audioitem;
	  }
	  @Override
	  public final void onTrackInfoReceived(TrackInfo trackinfo) {
	    radio.removeDialog(3);
	    Radio56356.access$4200(radio);
	    radio.trackInfoTitle = item.getTitle();
	    // A null result leaves artist, album and year empty; the title always comes from the item.
	    if (trackinfo != null)
	    {
	      radio.trackInfoArtist = trackinfo.getArtist();
	      radio.trackInfoAlbum = trackinfo.getAlbum();
	      radio.trackInfoYear = trackinfo.getYear();
	    } else
	    {
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.getDescription();
	    Radio56356.access$4600(radio);
	    radio.showingTrackInfo = true;
	    Radio56356.access$5000(radio);
	    radio.showDialog(2);
	  }
	  
	  private final Radio56356 radio;
	  private final AudioItem item;
}
