/*
 * Turns the statistics a stream lookup delivers into Radio56344's track info fields, then opens
 * dialog 2. onStreamInfo removes dialog 3, clears trackInfoItem and trackInfoTask, fills the
 * title, the stream section and the description, resets the scroll and sets showingTrackInfo, all
 * before showDialog(2).
 */
package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56344's track info fields from a live stream's statistics, then shows dialog 2.
 */
final class StreamInfoCallback implements StreamInfoListener2 {
	/** The radio. */
	final Radio56344 radio;
	/** The item. */
	final AudioItem item;

	StreamInfoCallback(final Radio56344 parentRadio, final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		this.item = parentItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		// The identity test works because empty() always returns the same instance. Null and that
		// instance both give a title-only view with a blank stream section.
		if (info == null || info == StreamInfo.empty()) {
			this.radio.trackInfoTitle = this.item.getTitle();
			this.radio.trackInfoShoutcast = "";
		} else {
			final String newLine = System.getProperty("line.separator");
			// A song title goes below a blank line: "Station", blank line, "Song".
			if (info.getSongTitle().length() > 0) {
				this.radio.trackInfoTitle = this.item.getTitle() + newLine + newLine
						+ info.getSongTitle();
			} else {
				this.radio.trackInfoTitle = this.item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			// Any nonzero status counts as online: 1 picks metadata_status_online and 0 picks the
			// offline string. The five lines come in the order status, current with unique, peak,
			// max and bitrate.
			sb.append(this.radio.getString(info.getStatus() != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_current_listeners,
					info.getCurrentListeners(), info.getUniqueListeners()));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_max_listeners, info.getMaxListeners()));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_bitrate, info.getBitrate()));
			this.radio.trackInfoShoutcast = sb.toString();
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
