/*
 * Does for Radio56355 what StreamInfoCallback does for Radio56344: it turns the delivered
 * statistics into the track info fields and opens dialog 2. onStreamInfo removes dialog 3, clears
 * trackInfoItem and trackInfoTask, and fills the fields before showDialog(2).
 */
package com.mivorio.dev283381.app337041;

/**
 * Fills Radio56355's track info fields from a live stream's statistics, then shows dialog 2.
 */
final class StreamTrackInfoListener implements StreamInfoListener2 {
    final Radio56355 radio;
    final AudioItem item;

    StreamTrackInfoListener(Radio56355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // This is the same test as in StreamInfoCallback with the branches swapped: only a
        // non-null value other than the shared empty() instance fills the stream section.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + separator + separator
                        + streamInfo.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Five lines are joined by the separator. A status of 0 reads offline and any other
            // value reads online, and the current-listeners line takes both the current and the
            // unique count.
            radio.trackInfoShoutcast = radio.getString(streamInfo.getStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + radio.getString(R.string.metadata_current_listeners,
                            streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())
                    + separator + radio.getString(R.string.metadata_peak_listeners,
                            streamInfo.getPeakListeners())
                    + separator + radio.getString(R.string.metadata_max_listeners,
                            streamInfo.getMaxListeners())
                    + separator + radio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared for streams.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The stored scroll offset goes back to 0 for the new content.
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
