package com.mivorio.dev283381.app337041;

/**
 * Callback for Radio56352's stream metadata. It builds the title and a five-line detail block,
 * then opens dialog 2.
 */
final class Radio56352StreamInfoListener implements StreamInfoListener2 {
    final Radio56352 radio;
    final AudioItem item;

    Radio56352StreamInfoListener(Radio56352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // This compares references to the shared empty instance. A null or empty result falls back
        // to the item title and blank details.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title, the item title comes first, then a blank line, e.g. "Jazz FM" +
            // sep + sep + "Song". With no song title, only the item title is used.
            radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.getTitle() + newLine + newLine + streamInfo.getSongTitle() :
                    item.getTitle();

            // Any non-zero status counts as online. The lines follow in this order: status,
            // current and unique listeners, peak, max, bitrate.
            radio.trackInfoShoutcast = ((streamInfo.getStatus() != 0) ?
                    radio.getString(R.string.metadata_status_online) :
                    radio.getString(R.string.metadata_status_offline)) + newLine +
                    radio.getString(R.string.metadata_current_listeners,
                            streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) +
                    newLine + radio.getString(R.string.metadata_peak_listeners,
                    streamInfo.getPeakListeners()) + newLine +
                    radio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
                    newLine + radio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Stream metadata has no artist, album or year, so these are always blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
