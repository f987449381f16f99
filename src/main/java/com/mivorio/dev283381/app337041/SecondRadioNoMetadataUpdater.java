/*
 * Runs when no details could be obtained. It removes dialog 3, drops the pending item and task,
 * sets only the title and description from the item, blanks the other fields, scrolls back to the
 * top, and shows dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class SecondRadioNoMetadataUpdater implements Runnable {
	final Radio56347 radio;
	final AudioItem item;

	SecondRadioNoMetadataUpdater(final Radio56347 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.pendingTask = null;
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
