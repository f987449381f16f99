/*
 * Takes the stream info for an item, closes dialog 3 and fills the Radio56354 track-info fields.
 * It then sets showingTrackInfo and opens dialog 2. Stream details are used when the info is
 * present, and otherwise only the item's title and description.
 */
package com.mivorio.dev283381.app337041;

final class MetadataListener2 implements StreamInfoListener2 {
    final Radio56354 radio;
    final AudioItem item;

    MetadataListener2(Radio56354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.removeDialog(3);
        radio.infoItem = null;
        // Both null and the shared empty instance count as no info. The empty check compares by
        // reference.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // For example, title "A" with song "B" gives "A", a blank line, then "B". An empty
            // song title leaves just "A".
            radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.getTitle() + newLine + newLine + streamInfo.getSongTitle() :
                    item.getTitle();

            // This builds five lines: online if the status is non-zero and offline otherwise,
            // current with unique listeners, peak, maximum, and bitrate.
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
        // Artist, album and year stay empty on this path, whatever the info holds.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The info task is forgotten only after every field is set, just before dialog 2 opens.
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
