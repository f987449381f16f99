/*
 * Receives stream metadata for one audio item, fills the activity's track-info fields and shows
 * the track-info dialog. Dialog 3 is removed and the pending fetchTask and trackInfoItem are
 * cleared first; dialog 2 opens only after every field is set.
 */
package com.mivorio.dev283381.app337041;

final class RadioStreamInfoHandler implements StreamInfoListener2 {
    final Radio56359 radio;
    final AudioItem item;

    RadioStreamInfoHandler(final Radio56359 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // A null result, or the exact instance returned by StreamInfo.empty(), falls back to the
        // item's own title with no stream details.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            final String sep = System.getProperty("line.separator");
            // With a song title, the title is the item title, a blank line, then the song, e.g.
            // "Station" + sep + sep + "Song".
            if (streamInfo.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + sep + sep + streamInfo.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // Five lines joined by the platform line separator: status (any non-zero value counts
            // as online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            radio.trackInfoShoutcast = (streamInfo.getStatus() != 0
                    ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline))
                    + sep
                    + radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()))
                    + sep
                    + radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners()))
                    + sep
                    + radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners()))
                    + sep
                    + radio.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));
        }
        // Stream metadata has no artist, album or year, so these are blanked, and the saved scroll
        // offset goes back to the top.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.fetchTask = null;
        radio.showDialog(2);
    }
}
