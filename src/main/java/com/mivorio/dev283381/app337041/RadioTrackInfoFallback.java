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
		Radio56348.hideRefreshIndicator(radio);
		// Views are refreshed here, before the fields are overwritten below.
		Radio56348.updateTrackInfoViews(radio);
		radio.trackInfoTitle = item.getTitle();
		// Only the item's title and description are kept. Every other field is blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio56348.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
