/*
 * Handles stream info for an item on Radio56364: it removes the loading dialog, clears the loading
 * item and decode task, fills the track info fields and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class StreamInfoCallback64 implements StreamInfoListener2 {
	final Radio56364 radio;
	final AudioItem item;
	
	StreamInfoCallback64(Radio56364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.removeDialog(3);
		radio.loadingItem = null;
		
		// A null info and the shared StreamInfo.empty() instance both fall back to the item title
		// alone, with empty stream text.
		if (info != null && info != StreamInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0) {
				// Example: item title "A" and song title "B" give "A", two line separators, then
				// "B"; an empty song title leaves just "A".
				radio.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			
			final StringBuilder descBuilder = new StringBuilder();
			
			// A nonzero status reads as online. The following lines list current and unique
			// listeners, peak listeners, max listeners and bitrate, each separated by the platform
			// line separator.
			if (info.getStatus() != 0) {
				descBuilder.append(radio.getString(R.string.metadata_status_online));
			} else {
				descBuilder.append(radio.getString(R.string.metadata_status_offline));
			}
			
			descBuilder.append(newLine);
			descBuilder.append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())));
			descBuilder.append(newLine);
			descBuilder.append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())));
			descBuilder.append(newLine);
			descBuilder.append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())));
			descBuilder.append(newLine);
			descBuilder.append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())));
			radio.trackInfoShoutcast = descBuilder.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always blanked because stream info does not carry them; the
		// description always comes from the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		
		// The scroll position is reset to 0 before dialog 2 opens, and showingTrackInfo is set.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.decodeTask = null;
		radio.showDialog(2);
	}
}
