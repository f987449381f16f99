/*
 * Takes fetched track info for one item, closes dialog 3, fills the activity's trackInfo fields
 * and opens dialog 2. Title and description come from the item.
 */
package com.mivorio.dev283381.app337041;

final class Radio56358MetadataCallback implements TrackInfoListener {

	Radio56358MetadataCallback(Radio56358 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio56358 radio;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		// With a null result the dialog still opens, showing blank artist, album and year.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.getArtist();
			this.radio.trackInfoAlbum = trackInfo.getAlbum();
			this.radio.trackInfoYear = trackInfo.getYear();
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoTask = null;
		this.radio.showDialog(2);
	}
}
