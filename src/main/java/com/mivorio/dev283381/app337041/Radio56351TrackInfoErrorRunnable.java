package com.mivorio.dev283381.app337041;

/**
 * Shows Radio56351's track info dialog with only the item's title and description, when its tags
 * can't be read; artist, album, year and stream status are blanked.
 */
final class Radio56351TrackInfoErrorRunnable implements Runnable {

    final Radio56351 radio;
    final AudioItem item;

    Radio56351TrackInfoErrorRunnable(Radio56351 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.pendingTask = null;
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
