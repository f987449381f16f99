/*
 * Turns a stream-status result for one item into the screen's track-info fields and shows dialog
 * 2. A real result adds the current song to the title and builds a five-line summary of status,
 * listener counts and bitrate. A null or empty result leaves only the item title and no summary.
 * Artist, album and year are always blank, and pendingTask is cleared so that a later cancel finds
 * nothing to stop.
 */
package com.mivorio.dev283381.app337041;

final class RadioStreamInfoCallback implements StreamInfoListener2 {
	final Radio56347 radio;
	final AudioItem item;

	RadioStreamInfoCallback(final Radio56347 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			final String newline = System.getProperty("line.separator");
			// Example: item title "Station A" and song "Song B" give "Station A", a blank line,
			// then "Song B". An empty song title leaves only the item title.
			if (streamInfo.getSongTitle().length() > 0) {
				this.radio.trackInfoTitle = this.item.getTitle() + newline + newline
						+ streamInfo.getSongTitle();
			} else {
				this.radio.trackInfoTitle = this.item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			// Any non-zero status is shown as online.
			sb.append(streamInfo.getStatus() != 0 ? this.radio
					.getString(R.string.metadata_status_online)
					: this.radio.getString(R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(this.radio.getString(
					R.string.metadata_current_listeners,
					new Object[] { streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners() }));
			sb.append(newline);
			sb.append(this.radio.getString(
					R.string.metadata_peak_listeners, streamInfo.getPeakListeners()));
			sb.append(newline);
			sb.append(this.radio.getString(R.string.metadata_max_listeners,
					streamInfo.getMaxListeners()));
			sb.append(newline);
			sb.append(this.radio.getString(R.string.metadata_bitrate,
					streamInfo.getBitrate()));
			this.radio.trackInfoShoutcast = sb.toString();
		} else {
			this.radio.trackInfoTitle = this.item.getTitle();
			this.radio.trackInfoShoutcast = "";
		}
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTask = null;
		this.radio.showDialog(2);
	}
}
