/*
 * Fills the activity's track-info fields from a stream metadata reply and opens dialog 2 to show
 * them. Station listener statistics go into trackInfoShoutcast, while artist, album and year are
 * blanked.
 */
package com.mivorio.dev283381.app337041;

// Listener callback for metadata fetch completion
final class RadioMetadataCallback2 implements StreamInfoListener2 {
	private final Radio56348 radio;
	private final AudioItem item;
	
	RadioMetadataCallback2(Radio56348 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Dialog 3 goes away and the pending item is cleared whether or not metadata arrived.
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		
		// A null reply, or the object StreamInfo.empty() returns (compared by reference), leaves
		// just the item title and an empty statistics block.
		if(info != null && info != StreamInfo.empty()) {
			String line = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				// E.g. item title Jazz FM and song So What give Jazz FM, two line separators, So
				// What.
				radio.trackInfoTitle = item.getTitle() + line + line + info.getSongTitle();
			}
			else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Five lines: online when getStatus() is nonzero, else offline, then current and
			// unique listeners, peak, maximum and bitrate.
			radio.trackInfoShoutcast =
				(info.getStatus() != 0
					? radio.getString(R.string.metadata_status_online)
					: radio.getString(R.string.metadata_status_offline)) + line +
				radio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + line +
				radio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + line +
				radio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + line +
				radio.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		// Reset so dialog 2 opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentTask = null;
		radio.showDialog(2);
	}
}
