package com.mivorio.dev283381.app337041;

/**
 * Shows Radio56344's track info dialog with the item's own details when its tags can't be read.
 */
final class ErrorPoster implements Runnable {
	/** The radio. */
	final Radio56344 radio;
	/** The item. */
	final AudioItem item;

	ErrorPoster(final Radio56344 parentRadio, final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		this.item = parentItem;
	}

	@Override
	public final void run() {
		// Every fetched field is blanked, so nothing from an earlier track remains.
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
