/*
 * Takes stream status for an item and shows it in dialog 2 of Radio56363. It removes dialog 3 and
 * clears the pending item and task. The current song is added to the title, and the online state,
 * listener counts and bitrate become the shoutcast text.
 */
package com.mivorio.dev283381.app337041;

final class MetadataUpdatedCallback implements StreamInfoListener2 {
	final Radio56363 radio;
	final AudioItem item;

	MetadataUpdatedCallback(Radio56363 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoItem = null;

		// StreamInfo.empty() is compared by reference, so only that exact instance counts as
		// having no info.
		boolean hasTrackInfo = (trackInfo != null) && (trackInfo != StreamInfo.empty());
		String lineSep = System.getProperty("line.separator");
		if (hasTrackInfo) {
            // For example, item title "Station" with song "Tune" gives "Station", two line
            // separators, then "Tune". An empty song title leaves only "Station".
            if (trackInfo.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
			// Builds five lines joined by the line separator: online for any non-zero status,
			// otherwise offline; then current and unique listeners, peak listeners, max listeners
			// and bitrate, each formatted by its string resource.
			radio.trackInfoShoutcast = (
				(trackInfo.getStatus() != 0 
						? radio.getString(R.string.metadata_status_online) 
						: radio.getString(R.string.metadata_status_offline)) + lineSep + 
				radio.getString(R.string.metadata_current_listeners, new Object[] { 
						Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners()) }) + lineSep + 
				radio.getString(R.string.metadata_peak_listeners, new Object[] { 
						Integer.valueOf(trackInfo.getPeakListeners()) }) + lineSep + 
				radio.getString(R.string.metadata_max_listeners, new Object[] { 
						Integer.valueOf(trackInfo.getMaxListeners()) }) + lineSep + 
				radio.getString(R.string.metadata_bitrate, new Object[] { 
						Integer.valueOf(trackInfo.getBitrate()) }));
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Artist, album and year are blank in both branches, since StreamInfo supplies none of
		// them here.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingTask = null;
		radio.showDialog(2);
	}
}
