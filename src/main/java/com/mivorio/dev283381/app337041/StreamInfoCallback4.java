package com.mivorio.dev283381.app337041;

final class StreamInfoCallback4 implements StreamInfoListener2 {
  @Override
  public void onStreamInfoReady(final StreamInfo info) {
    radio.removeDialog(3);

    radio.clearPendingTask();

    // Both null and the shared empty instance, compared by identity, mean no stream info. Only the
    // item title is shown and the status text is blank.
    if (info == null || info == StreamInfo.empty()) {
      radio.trackTitle = item.getTitle();
      radio.trackShoutcast = "";
    } else {
      final String sep = System.getProperty("line.separator");

      // A current song goes below the title after a blank line, for example "Title" + sep + sep +
      // "Song".
      if (info.getCurrentSong().length() > 0) {
        radio.trackTitle = item.getTitle() + sep + sep + info.getCurrentSong();
      } else {
        radio.trackTitle = item.getTitle();
      }

      // Status 0 reads as offline and any other value as online. Listener counts and bitrate
      // follow, one per line.
      radio.trackShoutcast =
        (info.getStatus() == 0 ? radio.getString(R.string.metadata_status_offline) :
          radio.getString(R.string.metadata_status_online)) + sep +
        radio.getString(R.string.metadata_current_listeners,
                  info.getCurrentListeners(), info.getUniqueListeners()) + sep +
        radio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + sep +
        radio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + sep +
        radio.getString(R.string.metadata_bitrate, info.getBitrate());
    }

    // Artist, album and year are always blanked for streams.
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackDescription = item.getDescription();

    radio.updateTrackInfoView();

    radio.showingTrackInfo = true;

    radio.finishTrackInfoRequest();

    radio.showDialog(2);
  }

  StreamInfoCallback4(
    final Radio56366 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56366 radio;
}
