/*
 * Fills the radio screen's track-info fields from tag data for an item, clears the pending item
 * and mediaTask, removes dialog 3 and shows dialog 2. The title always comes from the item, while
 * artist, album and year come from the tags.
 */
package com.mivorio.dev283381.app337041;

final class RadioTrackTagCallback implements TrackInfoListener {

    final Radio56350 radio;
    final AudioItem item;
    
    RadioTrackTagCallback(Radio56350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        
        radio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, so the previous item's values are not kept.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream text is always blank for tag-based info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.mediaTask = null;
        radio.showDialog(2);
    }
}
