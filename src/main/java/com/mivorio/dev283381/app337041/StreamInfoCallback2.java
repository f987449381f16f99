package com.mivorio.dev283381.app337041;

/**
 * Stream Info callback.
 */
final class StreamInfoCallback2 implements StreamInfoListener2 {
	/** The Radio. */
	final Radio56345 radio;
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
	StreamInfoCallback2(final Radio56345 parentRadio,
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
		// Null, or the shared empty instance compared by reference, falls back to the item title
		// with no stream section.
		if (info == null || info == StreamInfo.empty()) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		} else {
			final String newLine = System.getProperty("line.separator");
			// A song title goes below a blank line, e.g. "Station\n\nSong" when the separator is
			// "\n".
			if (info.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newLine + newLine
						+ info.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			if (info.getStatus() != 0) {
				sb.append(radio.getString(R.string.metadata_status_online));
			} else {
				sb.append(radio.getString(R.string.metadata_status_offline));
			}
			sb.append(newLine);
			sb.append(radio.getString(R.string.metadata_current_listeners,
					new Object[] { info.getCurrentListeners(), info.getUniqueListeners() }));
			sb.append(newLine);
			sb.append(radio.getString(R.string.metadata_peak_listeners, (info
					.getPeakListeners())));
			sb.append(newLine);
			sb.append(radio.getString(R.string.metadata_max_listeners,
					(info.getMaxListeners())));
			sb.append(newLine);
			sb.append(radio.getString(R.string.metadata_bitrate,
					(info.getBitrate())));
			radio.trackInfoShoutcast = sb.toString();
		}
		// Artist, album and year are always blank for stream info.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.activeTask = null;
		radio.showDialog(2);
	}
}
