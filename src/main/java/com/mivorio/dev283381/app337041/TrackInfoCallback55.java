/*
 * Copies a file's tags into Radio56355's track info fields and opens dialog 2. It is the file
 * counterpart of StreamTrackInfoListener and leaves the stream section blank.
 */
package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56355's track info fields from a file's tags, then shows dialog 2.
 */
final class TrackInfoCallback55 implements TrackInfoListener {
    final Radio56355 radio;
    final AudioItem item;

    TrackInfoCallback55(Radio56355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            // Each getter may return null for a tag the file lacks, so a present result can still
            // leave artist, album or year null, unlike the empty strings a null result sets.
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
