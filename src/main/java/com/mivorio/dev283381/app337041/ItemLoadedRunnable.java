/*
 * Shows dialog 2 of Radio56362 for an item that has only its own title and description. It removes
 * dialog 3, clears the pending item and task, blanks artist, album, year and shoutcast, and resets
 * the scroll to the top.
 */
package com.mivorio.dev283381.app337041;

final class ItemLoadedRunnable implements Runnable {
	final Radio56362 radio;
	final AudioItem item;

	ItemLoadedRunnable(Radio56362 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.gettingTrackInfo = null;

		radio.infoTask = null;

		this.radio.trackInfoTitle = item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
