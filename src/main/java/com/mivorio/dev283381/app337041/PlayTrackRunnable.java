package com.mivorio.dev283381.app337041;

/**
 * Opens dialog 2 using only the item's title and description. Every other info field is blanked.
 */
final class PlayTrackRunnable implements Runnable {
    final Radio56352 radio;
    final AudioItem item;

    PlayTrackRunnable(Radio56352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // Here the task is cleared before the info fields change, not after as in the track-info
        // callback.
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        // The dismiss and cancel listeners clear this flag again.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
