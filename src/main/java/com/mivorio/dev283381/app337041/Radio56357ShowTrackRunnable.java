/*
 * Opens dialog 2 for an item without fetched metadata. It closes dialog 3 and clears the pending
 * item and task. Only title and description are filled; artist, album, year and the shoutcast text
 * are left empty.
 */
package com.mivorio.dev283381.app337041;

final class Radio56357ShowTrackRunnable implements Runnable {

	Radio56357ShowTrackRunnable(Radio56357 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio56357 radio;

	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.itemTask = null;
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
