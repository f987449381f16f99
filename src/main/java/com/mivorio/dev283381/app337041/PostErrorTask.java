package com.mivorio.dev283381.app337041;

/**
 * Shows Radio56355's track info dialog with only the item's title and description when its tags
 * can't be read; every other track info field is cleared.
 */
final class PostErrorTask implements Runnable {
    final Radio56355 radio;
    final AudioItem item;

    PostErrorTask(Radio56355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTask = null;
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
