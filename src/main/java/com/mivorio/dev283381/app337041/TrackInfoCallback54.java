/*
 * Copies a file's tags into Radio56354's track info fields, then opens dialog 2. This screen keeps
 * its pending item and task in infoItem and infoTask, not in the trackInfo-named fields the other
 * screens use.
 */
package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56354's track info fields from a file's tags, then shows dialog 2.
 */
final class TrackInfoCallback54 implements TrackInfoListener {
    final Radio56354 radio;
    final AudioItem item;

    TrackInfoCallback54(Radio56354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            // TrackInfo gives null for a missing tag, so these fields can be null here, while a
            // null result sets them to empty strings.
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Track info has no stream section.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
