package com.mivorio.dev283381.app337041;

/**
 * Stream Info callback.
 */
final class StreamInfoCallbackAlt implements StreamInfoListener2 {
	/** The Radio. */
	final Radio56346 radio;

	/** The Audio item. */
	final AudioItem item;

	/**
	 * Instantiates a new stream info callback.
	 * 
	 * @param parentRadio
	 *            the Parent Radio
	 * @param parentItem
	 *            the parent item
	 */
	StreamInfoCallbackAlt(final Radio56346 parentRadio,
			final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		item = parentItem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev283381.app337041.StreamInfoListener2#onStreamInfo(com.mivorio.dev283381
	 * .app337041.StreamInfo)
	 */
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		// Dialog 3 is removed and the item cleared first, then the fields are refilled and dialog
		// 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		// Only a non-null result that is not the shared empty instance (compared by reference)
		// fills the stream section.
		if (info != null && info != StreamInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
			// A song title goes below a blank line, e.g. "Station\n\nSong" when the separator is
			// "\n".
			if (info.getSongTitle().length() > 0) {
				this.radio.trackInfoTitle = item.getTitle() + newLine + newLine
						+ info.getSongTitle();
			} else {
				this.radio.trackInfoTitle = item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			if (info.getStatus() != 0) {
				sb.append(this.radio.getString(R.string.metadata_status_online));
			} else {
				sb.append(this.radio
						.getString(R.string.metadata_status_offline));
			}
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_current_listeners,
					new Object[] { info.getCurrentListeners(), info.getUniqueListeners() }));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_peak_listeners,
					(info.getPeakListeners())));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_max_listeners,
					(info.getMaxListeners())));
			sb.append(newLine);
			sb.append(this.radio.getString(R.string.metadata_bitrate,
					(info.getBitrate())));
			this.radio.trackInfoShoutcast = sb.toString();
		} else {
			this.radio.trackInfoTitle = item.getTitle();
			this.radio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank for stream info.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		radio.currentTask = null;
		this.radio.showDialog(2);
	}
}
