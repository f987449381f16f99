/*
 * Opens dialog 2 with only the item's title and description, after closing dialog 3 and clearing
 * the pending task and item.
 */
package com.mivorio.dev283381.app337041;

// Shows the track info dialog with only the item's own details
final class RadioTrackInfoFallback implements Runnable {
	private final Radio56348 radio;
	private final AudioItem item;
	
	RadioTrackInfoFallback(Radio56348 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		radio.currentTask = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		// Reset so the dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
