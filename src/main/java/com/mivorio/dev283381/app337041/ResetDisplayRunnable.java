package com.mivorio.dev283381.app337041;

/**
 * Shows the track info dialog with the item's basic details.
 */
final class ResetDisplayRunnable implements Runnable {
	/** The Radio. */
	final Radio56345 radio;

	/** The current audio item. */
	final AudioItem item;

	/**
	 * Instantiates a new reset display runnable.
	 * 
	 * @param parentRadio
	 *            the radio
	 * @param parentItem
	 *            the current item
	 */
	ResetDisplayRunnable(final Radio56345 parentRadio,
			final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		item = parentItem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description. Every fetched field is
		// blanked, so nothing from an earlier track remains.
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.activeTask = null;
		this.radio.trackInfoTitle = item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
