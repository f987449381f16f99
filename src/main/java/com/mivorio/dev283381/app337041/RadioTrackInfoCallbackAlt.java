/*
 * Fills the activity's track-info fields from a fetched TrackInfo and opens dialog 2 after closing
 * dialog 3; the statistics text is always cleared.
 */
package com.mivorio.dev283381.app337041;

// Listener callback for track info fetch completion
final class RadioTrackInfoCallbackAlt implements TrackInfoListener {
	private final Radio56349 radio;
	private final AudioItem item;
	
	RadioTrackInfoCallbackAlt(Radio56349 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.getTitle();
		// A null reply blanks artist, album and year, so the dialog shows only the item's title
		// and description.
		if(info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentTask = null;
		radio.showDialog(2);
	}
}
