package com.mivorio.dev283381.app337041;

	/**
	 * Fills Radio56356's track-info fields from a TrackInfo lookup for one AudioItem and shows
	 * dialog 2. It removes dialog 3 first and takes the title and description from the item.
	 * Artist, album and year come from the lookup, or are blank if it returned null.
	 */
	final class TrackInfoCallback3 implements TrackInfoListener {
		
		TrackInfoCallback3(Radio56356 radio, AudioItem audioitem) {
	    this.radio = radio;
	    item = audioitem;
	  }
	  @Override
	  public final void onTrackInfo(TrackInfo trackinfo) {
	    radio.removeDialog(3);
	    radio.trackInfoItem = null;
	    // The title always comes from the item, never from the lookup.
	    radio.trackInfoTitle = item.getTitle();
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
	    // Stream statistics never apply to this path, so they are blanked.
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.getDescription();
	    radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
	    // Clearing infoTask marks the lookup as finished before the dialog is shown.
	    radio.infoTask = null;
	    radio.showDialog(2);
	  }
	  
	  private final Radio56356 radio;
	  private final AudioItem item;
}
