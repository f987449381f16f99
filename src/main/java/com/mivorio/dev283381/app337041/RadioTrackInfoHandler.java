/*
 * Receives track metadata for one audio item, copies title, artist, album, year and description
 * into the activity's track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class RadioTrackInfoHandler implements TrackInfoListener {
    final Radio56359 radio;
    final AudioItem item;

    RadioTrackInfoHandler(final Radio56359 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Track metadata carries no stream details, so that text stays blank.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.fetchTask = null;
        radio.showDialog(2);
    }
}
