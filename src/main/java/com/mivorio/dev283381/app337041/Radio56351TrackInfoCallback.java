/*
 * Turns the tag result for one item into Radio56351's track info fields, then closes progress
 * dialog 3 and opens info dialog 2.
 */
package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56351's track info dialog from track tags. A null result leaves artist, album and year
 * blank.
 */
final class Radio56351TrackInfoCallback implements TrackInfoListener {

    final Radio56351 radio;
    final AudioItem item;

    Radio56351TrackInfoCallback(Radio56351 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.getTitle();
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Stream status is always blank for tag results, whether or not tags were found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // With pendingTask cleared, the load cancel listener finds nothing to cancel if dialog 3
        // is cancelled later.
        radio.pendingTask = null;
        radio.showDialog(2);
    }
}
