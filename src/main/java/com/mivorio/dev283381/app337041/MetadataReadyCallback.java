/*
 * Receives stream info for one AudioItem and fills Radio56356's track-info fields from it before
 * showing dialog 2. It removes dialog 3 and clears the pending item first. It then builds the
 * title and a block of listener statistics from the stream info. If there is no stream info, it
 * falls back to the item's own title and an empty statistics text.
 */
package com.mivorio.dev283381.app337041;

	final class MetadataReadyCallback implements StreamInfoListener2 {
		
		MetadataReadyCallback(Radio56356 radio, AudioItem audioitem) {
	    this.radio = radio;
	    item = audioitem;
	  }

	  @Override
	  public final void onStreamInfo(StreamInfo streaminfo) {
	    radio.removeDialog(3);
	    radio.trackInfoItem = null;
	    // The empty sentinel is compared by identity, so only that exact instance counts as no
	    // data.
	    if (streaminfo != null && streaminfo != StreamInfo.empty())
	    {
	      String separator = System.getProperty("line.separator");
	      // A song title is placed after a blank line, e.g. "Station" and "Song" become "Station",
	      // an empty line, then "Song".
	      if (streaminfo.getSongTitle().length() > 0)
	        radio.trackInfoTitle = item.getTitle() + separator + separator + streaminfo.getSongTitle();
	      else
	        radio.trackInfoTitle = item.getTitle();
	      int statusCode = streaminfo.getStatus();
	      String status;
	      int currentListeners = streaminfo.getCurrentListeners();
	      int uniqueListeners = streaminfo.getUniqueListeners();
	      int peakListeners = streaminfo.getPeakListeners();
	      int maxListeners = streaminfo.getMaxListeners();
	      int bitrate = streaminfo.getBitrate();
	      // Any non-zero status code is shown as online; only 0 is shown as offline.
	      if (statusCode != 0)
	        status = radio.getString(R.string.metadata_status_online);
	      else
	        status = radio.getString(R.string.metadata_status_offline);
	      // Joins the status and four formatted lines with the system line separator; current and
	      // unique listeners share one string resource.
	      radio.trackInfoShoutcast = status + separator + radio.getString(R.string.metadata_current_listeners, new Object[] {
	        Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners)
	      }) + separator + radio.getString(R.string.metadata_peak_listeners, new Object[] {
	        Integer.valueOf(peakListeners)
	      }) + separator + radio.getString(R.string.metadata_max_listeners, new Object[] {
	        Integer.valueOf(maxListeners)
	      }) + separator + radio.getString(R.string.metadata_bitrate, new Object[] {
	        Integer.valueOf(bitrate)
	      });
	    } else
	    {
	      radio.trackInfoTitle = item.getTitle();
	      radio.trackInfoShoutcast = "";
	    }
	    // Artist, album and year are always blank on this path, whatever the stream returned.
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoDescription = item.getDescription();
	    // Resets the saved scroll offset so the dialog opens at the top.
	    radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
	    // infoTask is cleared just before the dialog shows, so a new request can start after this
	    // one.
	    radio.infoTask = null;
	    radio.showDialog(2);
	  }
	  
	  private final Radio56356 radio;
	  private final AudioItem item;
	}
