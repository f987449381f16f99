/*
 * Takes the looked-up track info for an item, closes dialog 3 and fills the Radio56352 track-info
 * fields. It then forgets the info task and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Radio56352 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio56352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty rather than null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Stream details are always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
