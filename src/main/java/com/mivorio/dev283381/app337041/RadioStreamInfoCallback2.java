/*
 * Receives stream info for an item, fills the radio screen's track-info fields from it, clears
 * mediaTask, removes dialog 3 and shows dialog 2. Null or empty info yields just the item title
 * and description. Otherwise the title gains the song title after a blank line, and the status
 * text lists the online state, listener counts and bitrate.
 */
package com.mivorio.dev283381.app337041;

final class RadioStreamInfoCallback2 implements StreamInfoListener2 {

    final Radio56350 radio;
    final AudioItem item;

    RadioStreamInfoCallback2(Radio56350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        
        // The empty instance is matched by identity, so only the shared empty object counts as no
        // info.
        if(streamInfo == null || streamInfo == StreamInfo.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            // Title and song title are joined with two line separators, e.g. "Station", newline,
            // newline, "Song"; an empty song title keeps the plain item title.
            if(streamInfo.getSongTitle().length() > 0) {
                radio.trackInfoTitle = new StringBuilder()
                  .append(item.getTitle()).append(lineSep)
                  .append(lineSep)
                  .append(streamInfo.getSongTitle()).toString();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            radio.trackInfoShoutcast = new StringBuilder()
              .append(streamInfo.getStatus() != 0
                ? radio.getString(R.string.metadata_status_online)
                : radio.getString(R.string.metadata_status_offline)
              ).append(lineSep)
              .append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())))
              .append(lineSep)
              .append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())))
              .append(lineSep)
              .append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())))
              .append(lineSep)
              .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate())))
              .toString();
        }
        
        // Artist, album and year are blanked and the scroll is reset to the top, so an earlier
        // item's values do not carry over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.mediaTask = null;
        radio.showDialog(2);
    }
}
