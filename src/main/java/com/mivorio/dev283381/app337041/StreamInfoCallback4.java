/*
 * Takes stream info for one item, closes dialog 3, builds the title and a multi-line status text
 * from it, blanks artist, album and year, and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class StreamInfoCallback4 implements StreamInfoListener2 {
  @Override
  public void onStreamInfo(final StreamInfo info) {
    radio.removeDialog(3);

    radio.currentTask = null;

    // A null info, or one equal to StreamInfo.empty(), gives just the item title and an empty
    // status text.
    if (info == null || info == StreamInfo.empty()) {
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoShoutcast = "";
    } else {
      final String sep = System.getProperty("line.separator");

      // A non-empty song title follows the item title after a blank line, giving item title, empty
      // line, song title.
      if (info.getSongTitle().length() > 0) {
        radio.trackInfoTitle = item.getTitle() + sep + sep + info.getSongTitle();
      } else {
        radio.trackInfoTitle = item.getTitle();
      }

      // Status 0 picks the offline string and any other value the online one, followed by lines
      // for current and unique listeners, peak, max and bitrate.
      radio.trackInfoShoutcast =
        (info.getStatus() == 0 ? radio.getString(R.string.metadata_status_offline) :
          radio.getString(R.string.metadata_status_online)) + sep +
        radio.getString(R.string.metadata_current_listeners,
                  info.getCurrentListeners(), info.getUniqueListeners()) + sep +
        radio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + sep +
        radio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + sep +
        radio.getString(R.string.metadata_bitrate, info.getBitrate());
    }

    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.getDescription();

    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;

    radio.trackInfoItem = null;

    radio.showDialog(2);
  }

  StreamInfoCallback4(
    final Radio56366 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56366 radio;
}
