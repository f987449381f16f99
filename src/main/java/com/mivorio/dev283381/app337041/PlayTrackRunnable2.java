/*
 * Opens the track-info dialog for an item with no looked-up details. It closes dialog 3 and clears
 * the pending item and task. It then fills the title and description from the item, blanks artist,
 * album, year and stream fields, resets the scroll, and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class PlayTrackRunnable2 implements Runnable {
    final Radio56353 radio;
    final AudioItem item;

    PlayTrackRunnable2(Radio56353 radio, AudioItem item) {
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
