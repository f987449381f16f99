/*
 * Handles stream info fetched for an item. It closes dialog 3, builds the title and a multi-line
 * status block, and opens dialog 2. Artist, album and year are always blank; the description comes
 * from the item.
 */
package com.mivorio.dev283381.app337041;

final class Radio56358StreamInfoCallback implements StreamInfoListener2 {

	Radio56358StreamInfoCallback(Radio56358 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio56358 radio;

	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		String str = System.getProperty("line.separator");
		// A null result, or the empty instance (compared by reference), shows only the item title
		// with no status block.
		if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
			this.radio.trackInfoTitle = this.item.getTitle();
			this.radio.trackInfoShoutcast = "";
		} else {
			// A non-empty song title goes after a blank line: item title, two separators, then the
			// song.
			if (streamInfo.getSongTitle().length() > 0) {
				this.radio.trackInfoTitle = (this.item.getTitle() + str + str + streamInfo.getSongTitle());
			} else {
				this.radio.trackInfoTitle = this.item.getTitle();
			}
			// Reads online when status is non-zero, else offline. Then follow lines for current
			// and unique listeners, peak, max and bitrate, joined by the platform line separator.
			this.radio.trackInfoShoutcast = ((streamInfo.getStatus() != 0
					? this.radio.getString(R.string.metadata_status_online)
					: this.radio.getString(R.string.metadata_status_offline)) + str + this.radio.getString(R.string.metadata_current_listeners,
					new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()),
								 Integer.valueOf(streamInfo.getUniqueListeners()) }) + str + this.radio
					.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) }) + str + this.radio
					.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) }) + str + this.radio
					.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.getBitrate()) }));
		}
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoTask = null;
		this.radio.showDialog(2);
	}
}
