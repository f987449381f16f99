/*
 * Shows the track-info dialog using only what the item holds: its title and description, with
 * artist, album, year and stream details blank. Dialog 3 is removed and the pending loadTask
 * cleared before dialog 2 opens.
 */
package com.mivorio.dev283381.app337041;

final class ShowTrackInfoRunnable2 implements Runnable {
    final Radio56360 radio;
    final AudioItem item;

    ShowTrackInfoRunnable2(final Radio56360 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.loadTask = null;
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
