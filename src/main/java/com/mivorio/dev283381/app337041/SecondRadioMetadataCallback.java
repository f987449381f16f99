/*
 * Copies fetched details for one item into the screen's track-info fields and shows dialog 2.
 * Title and description come from the item; artist, album and year come from the result, or are
 * blank when it is null.
 */
package com.mivorio.dev283381.app337041;

final class SecondRadioMetadataCallback implements TrackInfoListener {
	final Radio56347 radio;
	final AudioItem item;

	SecondRadioMetadataCallback(final Radio56347 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		if (null != info) {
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
		// Clearing pendingTask means a later cancel of the dialog has no task left to stop.
		this.radio.pendingTask = null;
		this.radio.showDialog(2);
	}
}
