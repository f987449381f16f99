package com.mivorio.dev283381.app337041;

/**
 * Shows track info built only from the item's title and description.
 */
final class Radio56358ShowTrackRunnable implements Runnable {

	Radio56358ShowTrackRunnable(Radio56358 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio56358 radio;

	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio56358.access$4200(this.radio);
		Radio56358.access$5000(this.radio);
		this.radio.trackInfoTitle = this.item.getTitle();
		// These fields are cleared so values from an earlier track are not shown.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		Radio56358.access$4600(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
