/*
 * Shows the track-info dialog from the item alone: title and description, with artist, album, year
 * and stream details blank. Dialog 3 is removed and the pending fetchTask cleared before dialog 2
 * opens.
 */
package com.mivorio.dev283381.app337041;

final class ShowTrackInfoTask implements Runnable {
    final Radio56359 radio;
    final AudioItem item;

    ShowTrackInfoTask(final Radio56359 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.fetchTask = null;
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
