package com.mivorio.dev283381.app337041;

/**
 * Same as the track-info callback above, for Radio56353. Dialog 3 is removed before dialog 2 is
 * shown.
 */
final class TrackInfoLoadListener2 implements TrackInfoListener {
    final Radio56353 radio;
    final AudioItem item;

    TrackInfoLoadListener2(Radio56353 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio56353.resetRefreshState(radio);

        radio.infoTitle = item.getTitle();
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.getArtist();
            radio.infoAlbum = trackInfo.getAlbum();
            radio.infoYear = trackInfo.getYear();
        } else {
            // Blank fields keep a previous item's info from showing.
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        // Track info has no details section.
        radio.infoDetails = "";
        radio.infoDescription = item.getDescription();
        Radio56353.refreshTrackInfoView(radio);
        // Set before showDialog so the flag is true when the dialog appears.
        radio.infoDialogShown = true;
        Radio56353.refreshNowPlaying(radio);
        radio.showDialog(2);
    }
}
