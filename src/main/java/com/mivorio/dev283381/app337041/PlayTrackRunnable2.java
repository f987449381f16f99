package com.mivorio.dev283381.app337041;

/**
 * Opens dialog 2 with just the title and description. The other info fields are blanked.
 */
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
        Radio56353.resetRefreshState(radio);
        // The now-playing refresh runs before the info fields are rewritten.
        Radio56353.refreshNowPlaying(radio);
        radio.infoTitle = item.getTitle();
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoDetails = "";
        radio.infoDescription = item.getDescription();
        Radio56353.refreshTrackInfoView(radio);
        // The dismiss and cancel listeners clear this flag again.
        radio.infoDialogShown = true;
        radio.showDialog(2);
    }
}
