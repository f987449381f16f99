package com.mivorio.dev283381.app337041;

/**
 * Track Details callback.
 */
final class TrackDetailsCallback implements TrackInfoListener {
	/** The Radio. */
	final Radio56345 radio;

	/** The Audio Item. */
	final AudioItem item;

	/**
	 * Instantiates a new track details callback.
	 * 
	 * @param parentRadio
	 *            the Radio
	 * @param parentItem
	 *            the audio item
	 */
	TrackDetailsCallback(final Radio56345 parentRadio,
			final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		item = parentItem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev283381.app337041.TrackInfoListener#onTrackInfo(com.mivorio.dev283381
	 * .app337041.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed and the item cleared first, then the fields are refilled and dialog
		// 2 is shown.
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = item.getTitle();
		// A null result blanks artist, album and year. The stream section is always blank for
		// track details.
		if (info != null) {
			this.radio.trackInfoArtist = info.getArtist();
			this.radio.trackInfoAlbum = info.getAlbum();
			this.radio.trackInfoYear = info.getYear();
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.activeTask = null;
		this.radio.showDialog(2);
	}
}
