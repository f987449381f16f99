/*
 * Shows dialog 2 of Radio56363 for an item that has only its own title and description. It removes
 * dialog 3, clears the pending item and task, blanks artist, album, year and shoutcast, and resets
 * the scroll to the top.
 */
package com.mivorio.dev283381.app337041;

final class ItemLoadedRunnable2 implements Runnable {
	final Radio56363 radio;
	final AudioItem item;

	ItemLoadedRunnable2(Radio56363 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoItem = null;

		radio.pendingTask = null;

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
