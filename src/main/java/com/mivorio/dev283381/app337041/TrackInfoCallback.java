package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56344's track info fields from a file's tags, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	/** The radio. */
	final Radio56344 radio;
	/** The item. */
	final AudioItem item;

	TrackInfoCallback(final Radio56344 parentRadio, final AudioItem parentItem) {
		super();
		this.radio = parentRadio;
		this.item = parentItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		// A null result blanks artist, album and year. The stream section is always blank for
		// files.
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
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoTask = null;
		this.radio.showDialog(2);
	}
}
