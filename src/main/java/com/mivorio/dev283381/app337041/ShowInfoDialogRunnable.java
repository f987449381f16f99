/*
 * Opens dialog 2 for an item that has no extra metadata: only the title and description are
 * filled, every other track field is blanked, and the loading dialog and loading state are cleared
 * first.
 */
package com.mivorio.dev283381.app337041;

final class ShowInfoDialogRunnable implements Runnable {
	final Radio56364 radio;
	final AudioItem item;
	
	ShowInfoDialogRunnable(Radio56364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.loadingItem = null;
		radio.decodeTask = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
