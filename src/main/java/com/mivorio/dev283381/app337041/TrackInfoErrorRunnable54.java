package com.mivorio.dev283381.app337041;

/**
 * Opens Radio56354's dialog 2 with just the item's title and description when its tags can't be
 * read. The other info fields are blanked.
 */
final class TrackInfoErrorRunnable54 implements Runnable {
    final Radio56354 radio;
    final AudioItem item;

    TrackInfoErrorRunnable54(Radio56354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoItem = null;
        radio.infoTask = null;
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
