/*
 * Takes the fetched TrackInfo for an item and shows it in dialog 2 of Radio56363. It removes
 * dialog 3, fills the track info fields, marks the info as shown and clears the pending state. A
 * null TrackInfo gives empty artist, album and year. Title and description always come from the
 * item, and shoutcast is always empty.
 */
package com.mivorio.dev283381.app337041;

final class MetadataLoadedCallback2 implements TrackInfoListener {
	final Radio56363 radio;
	final AudioItem item;

	MetadataLoadedCallback2(Radio56363 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		// New info opens scrolled to the top.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingTask = null;
		radio.showDialog(2);
	}
}
