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
        Radio56352.resetRefreshState(radio);
        // Here the now-playing refresh runs before the info fields change, not after as in the
        // track-info callback.
        Radio56352.refreshNowPlaying(radio);
        radio.infoTitle = item.getTitle();
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoDetails = "";
        radio.infoDescription = item.getDescription();
        Radio56352.refreshTrackInfoView(radio);
        // The dismiss and cancel listeners clear this flag again.
        radio.infoDialogShown = true;
        radio.showDialog(2);
    }
}
