/*
 * Shows track info built only from the item's own title and description. It removes dialog 3,
 * clears the pending item and the media task, blanks the artist, album, year and stream text,
 * resets the scroll to the top and then shows dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class AltRadioTrackInfoUpdater implements Runnable {

    final Radio56350 radio;
    final AudioItem item;

    AltRadioTrackInfoUpdater(Radio56350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.mediaTask = null;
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
