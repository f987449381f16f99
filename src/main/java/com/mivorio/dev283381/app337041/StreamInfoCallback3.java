/*
 * Receives stream metadata for an item, closes dialog 3, builds the track-info title and status
 * text, clears artist, album and year, and opens dialog 2 at the top of its scroll.
 */
package com.mivorio.dev283381.app337041;

final class StreamInfoCallback3 implements StreamInfoListener2 {
    final AudioItem item;
    final Radio56361 activity;

    StreamInfoCallback3(final Radio56361 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;

        // Null and the shared empty instance, which is compared by reference, both fall back to
        // the item title with no status text.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            final String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: an item title Jazz and a song title Blue give Jazz, two line
                // separators, then Blue, so a blank line separates them.
                activity.trackInfoTitle = item.getTitle() + newLine + newLine +  streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Five lines joined by the system line separator: online or offline, chosen by a
            // non-zero status, then current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each formatted from a string resource.
            activity.trackInfoShoutcast = (streamInfo.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + newLine + activity.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(streamInfo.getCurrentListeners()),
                        Integer.valueOf(streamInfo.getUniqueListeners()))
                    + newLine + activity.getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(streamInfo.getPeakListeners()))
                    + newLine + activity.getString(R.string.metadata_max_listeners,
                        Integer.valueOf(streamInfo.getMaxListeners()))
                    + newLine + activity.getString(R.string.metadata_bitrate,
                        Integer.valueOf(streamInfo.getBitrate()));
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.currentTask = null;
        activity.showDialog(2);
    }
}
