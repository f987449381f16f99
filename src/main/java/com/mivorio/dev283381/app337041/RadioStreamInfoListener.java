/*
 * Handles stream info for an item on Radio56365: it removes the loading dialog, clears the pending
 * task, fills the track fields and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class RadioStreamInfoListener implements StreamInfoListener2 {
	final Radio56365 radio;
	final AudioItem item;
	
	RadioStreamInfoListener(Radio56365 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		
		// A null info and the shared StreamInfo.empty() instance are both treated as no info; only
		// the item title is kept, and the stream text is cleared.
		if (info != null && info != StreamInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0) {
				// Example: item title "A" and song title "B" give "A", two line separators, then
				// "B"; an empty song title leaves just "A".
				radio.trackTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			} else {
				radio.trackTitle = item.getTitle();
			}
			
			final StringBuilder descBuilder = new StringBuilder();
			
			// Any nonzero status reads as online. The lines that follow list current and unique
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
			radio.trackShoutcast = descBuilder.toString();
		} else {
			radio.trackTitle = item.getTitle();
			radio.trackShoutcast = "";
		}
		
		// Stream info has no artist, album or year, so these are blanked whichever branch ran; the
		// description always comes from the item.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.getDescription();
		
		// The scroll position is reset to 0 before dialog 2 is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
