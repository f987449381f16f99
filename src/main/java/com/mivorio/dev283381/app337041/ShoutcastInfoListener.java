/*
 * Handles TrackInfo for an item: it removes the loading dialog and clears the loading and decode
 * state. It takes artist, album and year from the info, or blanks them when the info is null, then
 * shows dialog 2 with the item's title and description.
 */
package com.mivorio.dev283381.app337041;

final class ShoutcastInfoListener implements TrackInfoListener {
	final Radio56364 radio;
	final AudioItem item;
	
	ShoutcastInfoListener(Radio56364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.loadingItem = null;
		radio.trackInfoTitle = item.getTitle();
		
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.decodeTask = null;
		radio.showDialog(2);
	}
}
